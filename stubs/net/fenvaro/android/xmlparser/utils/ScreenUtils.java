// Stand-in for the promotion library's screen helper.
package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenUtils {
    /** True when the window is full screen, so the caller clears that flag to show the status bar. */
    public static boolean shouldClearFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
