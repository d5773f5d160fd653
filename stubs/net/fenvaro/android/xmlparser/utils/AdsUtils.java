// Stand-in for the promotion library's banner lifecycle binders; with no ad shown there is nothing to pause or free.
package net.fenvaro.android.xmlparser.utils;

import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

public class AdsUtils {
    public static void bindLifecycle(Lifecycle lifecycle, ViewGroup container) {
    }

    public static void bindBannerLifecycle(Lifecycle lifecycle, ViewGroup container) {
    }

    public static void observeLifecycle(Lifecycle lifecycle, ViewGroup container) {
    }
}
