// Stand-in for the ad consent library's result listener.
package consent;

public interface ConsentListener {
    void onConsentInfoUpdateSuccess();

    void onConsentInfoUpdateFailure(String message);
}
