package cn.fenvaro.tools.soundmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvaro.tools.soundmeter.activity.MeterRig;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the meter screen with the microphone granted and the real service bound, runs a
 * few levels, prints the screen's texts and saves its picture to target/meter-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {
    @Test
    public void meterScreenRunsASession() throws Exception {
        MeterRig meter = new MeterRig(true);
        int[] levels = {48, 55, 63, 71, 66, 58, 61, 74, 69, 64};
        for (int i = 0; i < levels.length; i++) {
            meter.sample(1000L + i * 200L, levels[i]);
        }
        View decor = meter.activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen: " + String.join(" | ", texts));
        System.out.printf("Readings: current %.0f, min %.0f, avg %.1f, max %.0f dB, state %d%n",
                RecorderService.currentDb, RecorderService.minDb, RecorderService.avgDb,
                RecorderService.maxDb, RecorderService.state);

        String buildDir = System.getProperty("build.dir", "target");
        File png = new File(buildDir, "meter-screen.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        assertEquals(1, RecorderService.state);
        assertTrue(texts.contains("00:02"));
        assertEquals(meter.activity.getString(R.string.level_60), ((TextView) meter.view(R.id.tv_level)).getText());
        assertEquals(View.VISIBLE, meter.view(R.id.iv_recording_circle).getVisibility());
        assertEquals("64", meter.digits(R.id.ll_current_tv_layout));
        // Each row under its label: MIN, AVG, MAX.
        assertEquals("48", meter.digits(R.id.ll_min_tv_layout));
        assertEquals("62", meter.digits(R.id.ll_avg_tv_layout));
        assertEquals("74", meter.digits(R.id.ll_max_tv_layout));
    }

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
