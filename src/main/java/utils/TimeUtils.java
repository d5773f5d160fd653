/*
 * Turns durations into clock text. formatTime(3,725,000 ms) is 3725 s, giving 01:02:05, while
 * 59,999 ms drops its fraction and gives 00:59.
 */
package utils;

import java.util.Locale;

public class TimeUtils {
    /** Formats a duration as mm:ss, or HH:mm:ss from one hour on. */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The same format for a duration in whole seconds. */
    public static String format(int seconds) {
        // The long multiplier keeps large second counts from overflowing int.
        return formatTime(seconds * 1000L);
    }
}
