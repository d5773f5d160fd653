/*
 * Drives an end-to-end run of the meter under Robolectric. A shadowed MediaRecorder feeds fixed
 * amplitudes, and the test alternates real sleeps with looper time until all of them are heard. It
 * then checks the recording state, the level text, the timer and the min, average and max rows.
 * The static counter heard is the only state shared between the recorder's thread and the test
 * thread.
 */
package cn.fenvaro.tools.soundmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvaro.tools.soundmeter.activity.MeterRig;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Starts the app: the meter screen with the microphone granted and the real service bound. The
 * service's SoundRecorder samples the microphone below on its own thread for about two seconds;
 * then the screen's texts are printed and its picture saved to target/meter-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = AppStart.Microphone.class)
public class AppStart {
    /** Amplitudes of 60, 70 and 90 dB, one for each 200 ms sample. */
    static final int[] AMPLITUDES = {1000, 3162, 31623, 31623, 3162, 1000, 1000, 3162, 31623, 3162, 1000};

    /** The microphone: hears AMPLITUDES in turn, then the last one again. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Volatile because the recorder's thread increments it while the test thread polls it.
         * Clamping the index keeps returning the last amplitude after the eleventh sample.
         */
        static volatile int heard;

        @Implementation
        protected int getMaxAmplitude() {
            return AMPLITUDES[Math.min(heard++, AMPLITUDES.length - 1)];
        }
    }

    @Test
    public void meterScreenRunsASession() throws Exception {
        // Statics survive between tests in the sandbox, so the counter is rewound before the rig
        // starts sampling.
        Microphone.heard = 0;
        MeterRig meter = new MeterRig(true);
        // SoundRecorder times its samples by the wall clock and ticks every 50 ms of the looper clock.
        long deadline = System.currentTimeMillis() + 10_000;
        // Stops once all eleven amplitudes are consumed or after ten real seconds, so a stalled
        // recorder fails the asserts instead of hanging the run.
        while (Microphone.heard < AMPLITUDES.length && System.currentTimeMillis() < deadline) {
            // Sleeping gives the recorder's thread real time; idling the looper then runs whatever
            // fell due in those 50 ms.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            meter.idleRecorder();
        }
        View decor = meter.activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen: " + String.join(" | ", texts));
        System.out.printf("Readings: current %.0f, min %.0f, avg %.1f, max %.0f dB, state %d%n",
                RecorderService.currentDb, RecorderService.minDb, RecorderService.avgDb,
                RecorderService.maxDb, RecorderService.state);

        // The output folder follows the build.dir system property and defaults to target.
        String buildDir = System.getProperty("build.dir", "target");
        File png = new File(buildDir, "meter-screen.png");
        // The folder may not exist yet, and FileOutputStream does not create parent folders.
        png.getParentFile().mkdirs();
        // The bitmap matches the laid-out decor view, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        // Filtered and banded, the amplitudes read 60 64 82 93 81 68 64 67 83 79 67 dB, the last at 2000 ms.
        assertEquals(1, RecorderService.state);
        assertEquals(2000, RecorderService.elapsedTime);
        assertTrue(texts.contains("00:02"));
        assertEquals(meter.activity.getString(R.string.level_60), ((TextView) meter.view(R.id.tv_level)).getText());
        assertEquals(View.VISIBLE, meter.view(R.id.iv_recording_circle).getVisibility());
        assertEquals("67", meter.digits(R.id.ll_current_tv_layout));
        // Each row under its label: MIN, AVG, MAX.
        assertEquals("60", meter.digits(R.id.ll_min_tv_layout));
        // The average of the eleven readings is 808 / 11 ≈ 73.45, shown as 73.
        assertEquals("73", meter.digits(R.id.ll_avg_tv_layout));
        assertEquals("93", meter.digits(R.id.ll_max_tv_layout));
    }

    /**
     * Walks the view tree depth first, skipping any hidden view together with its children and any
     * empty text, so the list holds what a user would read, in order.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
