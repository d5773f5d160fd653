/*
 * Resets stored session state: the saved marks under "mark_information" are overwritten with an
 * empty string and written asynchronously by apply().
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored state a new recording session starts from.
 */
public class RecordSettings {
    /**
     * A new session has no marks yet, so a save carries only its own.
     */
    public static void apply(Context context, SharedPreferences prefs) {
        prefs.edit().putString("mark_information", "").apply();
    }
}
