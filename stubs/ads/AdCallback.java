// Stand-in for the ad library's interstitial callback.
package ads;

public interface AdCallback {
    void onAdClosed();

    void onAdFailed();
}
