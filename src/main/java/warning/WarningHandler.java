/*
 * Runs the noise-warning check on the main thread for MainActivity. It holds the activity weakly
 * so a queued message cannot keep a finished screen alive; once the activity has been collected,
 * messages are dropped.
 */
package warning;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import cn.fenvaro.tools.soundmeter.activity.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Message 0 compares MainActivity's current reading with the "vibrate" threshold: above it the
 * warning shows, the device vibrates and the loaded alert plays; otherwise the warning hides.
 */
public class WarningHandler extends Handler {
    private static final int ALERT_SOUND_ID = 1; // the one sample MainActivity loads
    private final WeakReference<MainActivity> activityRef;

    public WarningHandler(MainActivity activity) {
        // The main looper lets handleMessage touch the activity's views.
        super(Looper.getMainLooper());
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        MainActivity activity = activityRef.get();
        if (msg.what != 0 || activity == null) {
            return;
        }
        // Falls back to 90 when no threshold has been stored. The comparison is strict, so a
        // reading equal to the threshold hides the warning.
        float threshold = activity.prefs.getFloat("vibrate", 90);
        if (activity.currentDb > threshold) {
            activity.setWarningFlag(true);
            // The vibrator is fetched on first use and then kept on the activity.
            if (activity.vibrator == null) {
                activity.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            activity.vibrator.vibrate(300);
            SoundPool soundPool = activity.soundPool;
            if (soundPool != null && activity.soundLoaded) {
                soundPool.play(ALERT_SOUND_ID, 1, 1, 0, 0, 1);
            }
        } else {
            activity.setWarningFlag(false);
        }
    }
}
