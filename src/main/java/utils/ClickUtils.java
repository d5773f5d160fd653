/*
 * One static time serves every caller, so a click on any button counts against the last accepted
 * click on any other button.
 */
package utils;

import android.os.SystemClock;

/** Debounce shared by all buttons: a click within the interval after the last accepted one is fast. */
public class ClickUtils {
    private static final int DEFAULT_INTERVAL = 1000;
    // Far in the past, so the first click is never fast.
    private static long lastClickTime = Long.MIN_VALUE / 2;

    public static boolean isFastClick() {
        return isFastClick(DEFAULT_INTERVAL);
    }

    public static boolean isFastClick(int ms) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < ms) {
            return true;
        }
        // Only accepted clicks move the mark; e.g. after a click accepted at 0, a click at 600 is
        // fast and one at 1000 is accepted.
        lastClickTime = now;
        return false;
    }
}
