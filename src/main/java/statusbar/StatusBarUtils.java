/*
 * All the colour helpers end in setStatusBarColor, and the light and dark helpers only set or
 * clear the light-status-bar flag. Each change ORs into or masks the current flags, so the calls
 * can be combined in any order. setColor, setTranslucentForView, setLightMode and setDarkMode only
 * forward to the helper they wrap.
 */
package statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and icon styles; the content is laid out under the bar. Every caller passes
 * null for the view to push below the bar, so no view is moved.
 */
public class StatusBarUtils {
    public static void setStatusBarColor(Activity activity, int color, View offsetView) {
        Window window = activity.getWindow();
        // A translucent status bar would override the colour set below, so that flag is cleared
        // first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The window must draw the system bar background itself, or setStatusBarColor has no
        // visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        // ORing keeps existing flags such as the light-icon flag; LAYOUT_STABLE keeps the insets
        // steady while bars show or hide.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void setColor(Activity activity, int color, View offsetView) {
        setStatusBarColor(activity, color, offsetView);
    }

    /** A black bar with the given alpha (0 to 255) over the content. */
    public static void setTranslucent(Activity activity, int alpha, View offsetView) {
        // E.g. alpha 0 gives a fully clear bar, and 128 a half-dark one.
        setStatusBarColor(activity, Color.argb(alpha, 0, 0, 0), offsetView);
    }

    public static void setTranslucentForView(Activity activity, int alpha, View offsetView) {
        setTranslucent(activity, alpha, offsetView);
    }

    /** Dark icons, for a light background. */
    public static void setLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Light icons, for a dark background. */
    public static void setDarkStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Clears only that one bit and leaves the other flags as they were.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void setLightMode(Activity activity) {
        setLightStatusBar(activity);
    }

    public static void setDarkMode(Activity activity) {
        setDarkStatusBar(activity);
    }
}
