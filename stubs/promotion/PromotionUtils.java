// Stand-in for the promotion library: consent is granted at once, nothing is bought, no app list or dialog is shown.
package promotion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import consent.ConsentListener;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

public class PromotionUtils {
    public static void requestConsent(Activity activity, ConsentListener listener) {
        listener.onConsentInfoUpdateSuccess();
    }

    public static boolean isAdsRemoved(Context context) {
        return false;
    }

    public static boolean hasPendingDialog() {
        return false;
    }

    public static void showPendingDialog(Activity activity) {
    }

    /** No exit dialog to offer, so back leaves the screen. */
    public static void onBackPressed(Activity activity) {
        activity.finish();
    }

    public static void loadAppList(Context context, String path) {
    }

    public static void setAppListCallback(Context context, AppListCallback callback) {
    }

    public static void setAppList(ArrayList<AppItem> appList) {
    }

    public static void showGift(Activity activity, GiftSwitchView giftView) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
    }

    public static void release(Application application) {
    }
}
