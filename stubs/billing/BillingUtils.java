// Stand-in for the billing library's purchase check: nothing is bought in this build.
package billing;

import android.content.Context;

public class BillingUtils {
    public static boolean isAdsRemoved(Context context) {
        return false;
    }
}
