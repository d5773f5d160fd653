/*
 * Small camera helpers: picture file names, display rotation in degrees, and rounding of the
 * device angle with hysteresis. For roundOrientation, the caller feeds each result back in as the
 * next history.
 */
package media;

import android.view.OrientationEventListener;
import android.view.Surface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtils {
    /**
     * Degrees past the 45-degree boundary the device must turn before the rounded orientation
     * changes, so it does not flicker near a boundary.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /** A file name, without extension, for a picture taken at the given time. */
    public static String buildFileName(long timeMillis) {
        // Locale.US keeps the digits ASCII whatever the default locale; e.g. a picture taken at
        // 13:05:09.042 gets a name ending in "_130509_042".
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timeMillis));
    }

    /** Degrees for a Surface.ROTATION_* constant. */
    public static int getDisplayRotation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0 and any unknown value both give 0.
                return 0;
        }
    }

    /**
     * Rounds a device angle (0..359) to 0, 90, 180 or 270. The previous rounded value is kept until
     * the angle is more than 45 + ORIENTATION_HYSTERESIS degrees away from it; an unknown previous
     * value always changes.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean change;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            change = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (change) {
            // E.g. with history 0, angle 48 is 48 away, under 50, so 0 stays; angle 52 gives (97 /
            // 90) * 90 = 90. The % 360 folds 315 and above onto 0: from an unknown history, 350
            // gives 395 / 90 * 90 = 360, then 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }
}
