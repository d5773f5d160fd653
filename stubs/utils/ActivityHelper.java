// Stand-in for the promotion library's activity tracker; it shows nothing.
package utils;

import android.app.Activity;

public class ActivityHelper {
    public static void onActivityResumed(Activity activity) {
    }
}
