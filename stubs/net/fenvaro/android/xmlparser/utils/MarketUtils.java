// Stand-in for the promotion library's store opener.
package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MarketUtils {
    /** Opens the store page of the package, tagging the visit with the campaign. */
    public static void openStore(Activity activity, String packageName, String campaign) {
        Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_campaign%3D" + campaign);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
