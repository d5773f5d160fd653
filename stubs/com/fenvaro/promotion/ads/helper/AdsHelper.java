// Stand-in for the ad library's helper: it shows no banner and no interstitial.
package com.fenvaro.promotion.ads.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import ads.AdCallback;

public class AdsHelper {
    private static AdsHelper instance;

    public static AdsHelper getInstance(Application application) {
        if (instance == null) {
            instance = new AdsHelper();
        }
        return instance;
    }

    /** No ad is shown, so the callback is never called and the caller goes on at once. */
    public boolean showInterstitialAd(Activity activity, String placement, boolean force, AdCallback callback) {
        return false;
    }

    public void disableNextAd() {
    }

    // Banners: the holder the caller adds to its container stays empty.
    public void showBannerAd(Activity activity, ViewGroup holder) {
    }

    public void showBanner(Context context, ViewGroup holder) {
    }

    public void showLargeBanner(Activity activity, ViewGroup holder) {
    }

    public void loadBanner(Context context, ViewGroup holder) {
    }

    public void loadCollapsibleBanner(Activity activity, ViewGroup holder) {
    }

    public void destroyBannerAd(ViewGroup holder) {
    }

    public void destroyBanner(ViewGroup holder) {
    }

    public void destroyLargeBanner(ViewGroup holder) {
    }

    public void destroyCollapsibleBanner(ViewGroup holder) {
    }
}
