// Stand-in for the promotion library's first-start hook; it shows nothing.
package startup;

import android.app.Activity;

public class StartupHelper {
    public static void onFirstStart(Activity activity) {
    }
}
