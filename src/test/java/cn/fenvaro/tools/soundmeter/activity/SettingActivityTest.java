/*
 * Robolectric tests of the settings screen and the screens it opens, checking the controls against
 * the default SharedPreferences keys that the rest of the app reads. openFromSettings taps a row
 * on a fresh settings screen and asserts which activity the tap started. It then builds that
 * activity from the very same intent, so any extras reach it. A fixed screen size and density are
 * configured so layouts inflate the same way on every run.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import util.RecordFileUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class SettingActivityTest {
    /**
     * The application's default preference store, the same one the activities write to and
     * RecordFileUtil reads.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and listeners attached before a test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens settings, taps the row and opens the screen it started. */
    private <T extends Activity> T openFromSettings(int rowId, Class<T> type) {
        SettingActivity settings = open(SettingActivity.class, null);
        settings.findViewById(rowId).performClick();
        // The tap only records the started intent; if nothing was started this is null and the
        // next line throws.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void controlsWriteThePreferencesTheAppReads() {
        SettingActivity settings = open(SettingActivity.class, null);
        // First-run defaults: keep-screen-on and warning are on, while media and viewing records
        // after saving are off.
        assertTrue(checked(settings, R.id.setting_sw_screen_on) && checked(settings, R.id.setting_sw_warning));
        assertFalse(checked(settings, R.id.setting_sw_media) || checked(settings, R.id.setting_sw_view_records));
        assertEquals(90, ((SeekBar) settings.findViewById(R.id.setting_sb_threshold)).getProgress());
        assertEquals(".mp3", RecordFileUtil.getExtension(prefs));

        // Each click flips a switch away from its default, and clicking the AMR radio button
        // selects that format.
        for (int id : new int[]{R.id.setting_sw_screen_on, R.id.setting_sw_warning, R.id.setting_sw_media,
                R.id.setting_sw_view_records, R.id.setting_rb_amr}) {
            settings.findViewById(id).performClick();
        }
        ((SeekBar) settings.findViewById(R.id.setting_sb_threshold)).setProgress(75);
        // Each fallback is the opposite of the expected value, so a key that was never written
        // fails the assertion instead of passing.
        assertFalse(prefs.getBoolean("isScreenOn", true) || prefs.getBoolean("isEnableWarning", true));
        assertTrue(prefs.getBoolean("isMedia", false) && prefs.getBoolean("isViewRecordsAfterSaving", false));
        // The threshold is stored as a float under "vibrate"; reading back 75 shows that
        // setProgress alone triggered the write.
        assertEquals(75f, prefs.getFloat("vibrate", 90), 0f);
        assertEquals("75 " + settings.getString(R.string.db),
                ((TextView) settings.findViewById(R.id.setting_tv_threshold)).getText().toString());
        assertEquals(".amr", RecordFileUtil.getExtension(prefs));

        // isLight false selects the dark theme, which the reopened screen picks up on creation
        // together with the values stored above.
        prefs.edit().putBoolean("isLight", false).apply();
        SettingActivity reopened = open(SettingActivity.class, null);
        // The screen-on switch stays off and the MP3 button unchecked, since the stored state is
        // read back rather than reset to defaults.
        assertFalse(checked(reopened, R.id.setting_sw_screen_on) || checked(reopened, R.id.setting_rb_mp3));
        assertEquals(75, ((SeekBar) reopened.findViewById(R.id.setting_sb_threshold)).getProgress());
        assertEquals(reopened.getColor(R.color.dark_background_content),
                ((ColorDrawable) reopened.findViewById(R.id.setting_ll_root).getBackground()).getColor());
        reopened.findViewById(R.id.setting_rb_mp3).performClick();
        assertEquals(".mp3", RecordFileUtil.getExtension(prefs));
    }

    @Test
    public void privacyOpensInTheThemeAndBackReturns() {
        // Written before the privacy screen is built, so it opens in the dark theme with white
        // text.
        prefs.edit().putBoolean("isLight", false).apply();
        MainlandPrivacyActivity privacy = openFromSettings(R.id.setting_tv_privacy, MainlandPrivacyActivity.class);
        assertEquals(Color.WHITE, ((TextView) privacy.findViewById(R.id.tv_privacy_ten_des)).getCurrentTextColor());
        Toolbar toolbar = privacy.findViewById(R.id.toolbar);
        // The toolbar's navigation button is one of its ImageButton children; clicking it finishes
        // the privacy screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void removeAdsCardAndPriceOpenTheProStorePage() {
        RemoveAdsActivity removeAds = openFromSettings(R.id.setting_tv_remove_ads, RemoveAdsActivity.class);
        // Both the purchase card and the price view start the same VIEW intent, whose "id" query
        // parameter names the store page.
        for (int id : new int[]{R.id.purchase_layout, R.id.pro_ll_price}) {
            removeAds.findViewById(id).performClick();
            Intent store = shadowOf(removeAds).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("fenvaro.app.tools.soundmeter.noisedetector.pro", store.getData().getQueryParameter("id"));
        }
        // The back image finishes the screen.
        removeAds.findViewById(R.id.back_iv).performClick();
        assertTrue(removeAds.isFinishing());
    }

    @Test
    public void bannersAlternateInTheAdContainer() {
        // AsyncTask work runs inline on the calling thread, so anything the screen starts in one
        // has finished when setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HistoryDeleteActivity first = open(HistoryDeleteActivity.class, null);
        assertEquals(1, ((ViewGroup) first.findViewById(R.id.fl_google_ad)).getChildCount());
        // The first opening shows one banner and stores 1; the fallback 0 differs from it, so only
        // a real write passes.
        assertEquals(1, prefs.getInt("show_banner_number", 0));
        HistoryDeleteActivity second = open(HistoryDeleteActivity.class, null);
        assertEquals(1, ((ViewGroup) second.findViewById(R.id.fl_google_ad)).getChildCount());
        // The second opening also shows one banner but stores 0, so the counter alternates between
        // the two values on each opening.
        assertEquals(0, prefs.getInt("show_banner_number", 1));
    }
}
