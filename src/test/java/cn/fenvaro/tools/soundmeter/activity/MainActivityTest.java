/*
 * Robolectric tests that drive the main meter screen end to end through a MeterRig built per test:
 * permission refusal, recording controls, saving, calibration, marks, theme, warnings, the levels
 * dialog and back. Settings go through the default SharedPreferences and are written before the
 * rig is built when the activity must read them at start. The tests check results through
 * RecorderService's static fields, visible views, toasts, dialogs, started intents and the
 * RecordDatabase. Dialog buttons are clicked and the main looper idled so their posted work
 * completes before asserting.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordInfo;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import com.google.gson.Gson;

import database.RecordDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class MainActivityTest {
    /**
     * The default preferences store, under which the tests write and read keys such as
     * "calibrateValue", "isLight" and "mark_information".
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so dismissals and preference writes posted by the handler have run.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<HistoryRecord> records(MeterRig m) {
        return RecordDatabase.getInstance(m.app).getAllRecords();
    }

    @Test
    public void refusedMicrophoneExplainsAndLeadsToAppSettings() {
        MeterRig m = new MeterRig(false);
        // With the rig built as false, the activity has requested RECORD_AUDIO and
        // RecorderService.state is still 0.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(m.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, RecorderService.state);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", m.app.getPackageName(), null));
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.packageName = "com.android.settings";
        page.activityInfo.name = "Details";
        // Registers an activity for the app-details intent, so that resolving it finds a target
        // and the settings page can be started.
        shadowOf(m.app.getPackageManager()).addResolveInfoForIntent(details, page);

        // Reports the refusal for request code 101. An explanation dialog appears and its positive
        // button opens this app's details page, while the state stays 0.
        m.activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog explain = (AlertDialog) latestDialog();
        assertTrue(explain.isShowing());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m.pump();
        Intent started = shadowOf(m.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + m.app.getPackageName(), started.getDataString());
        assertEquals(0, RecorderService.state);
    }

    @Test
    public void recordButtonPausesAndResumesAndResetStartsANewSession() {
        MeterRig m = new MeterRig(true);
        m.sample(3000, 70);
        m.tap(R.id.iv_record_btn);
        // State 2 goes with the hidden recording circle, and 1 with it shown again after the
        // second tap.
        assertEquals(2, RecorderService.state);
        assertEquals(View.GONE, m.view(R.id.iv_recording_circle).getVisibility());
        m.tap(R.id.iv_record_btn);
        assertEquals(1, RecorderService.state);
        assertEquals(View.VISIBLE, m.view(R.id.iv_recording_circle).getVisibility());

        m.tap(R.id.iv_record_reset_btn);
        // Reset keeps the state at 1 but zeroes maxDb, the timer and the max digits, and saves
        // nothing to the database.
        assertEquals(1, RecorderService.state);
        assertEquals(0, RecorderService.maxDb, 0);
        assertEquals("00:00", ((TextView) m.view(R.id.tv_record_time)).getText().toString());
        assertEquals("0", m.digits(R.id.ll_max_tv_layout));
        assertTrue(records(m).isEmpty());
    }

    @Test
    public void saveAsksOnceWritesTheRecordAndOpensHistory() {
        // Set before the rig is built, so saving ends by opening HistoryActivity.
        prefs.edit().putBoolean("isViewRecordsAfterSaving", true).apply();
        MeterRig m = new MeterRig(true);
        m.sample(1000, 62);
        m.sample(1200, 70);
        m.tap(R.id.iv_record_save_btn);
        assertEquals(2, RecorderService.state);
        AlertDialog ask = (AlertDialog) latestDialog();
        // Chooses the negative answer. The saved record then has no audio path, checked below.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        m.pump();

        Dialog saving = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof DialogLoading).findFirst().orElse(null);
        assertNotNull(saving);
        // The saving dialog was shown and is closed again once the record is written.
        assertFalse(saving.isShowing());
        assertEquals(m.app.getString(R.string.save_successful_to_history), ShadowToast.getTextOfLatestToast());
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(m.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, RecorderService.state);
        assertEquals("00:00", ((TextView) m.view(R.id.tv_record_time)).getText().toString());
        // The stored record's min and max come from the two samples, 62 and 70.
        RecordInfo info = new Gson().fromJson(records(m).get(0).getHistoryJson(), RecordInfo.class);
        assertEquals(62, info.getMinValue(), 0);
        assertEquals(70, info.getMaxValue(), 0);
        assertNull(info.getPath());

        // The second save is not asked about.
        m.tap(R.id.iv_record_btn);
        m.sample(1000, 50);
        m.tap(R.id.iv_record_save_btn);
        // Counts dialogs of exactly AlertDialog class, excluding subclasses such as DialogLoading.
        // The question appears only for the first save, yet both saves are written.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == AlertDialog.class).count());
        assertEquals(2, records(m).size());
    }

    @Test
    public void failedSaveClosesTheSavingDialog() {
        MeterRig m = new MeterRig(true);
        m.sample(1000, 62);
        m.tap(R.id.iv_record_save_btn);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m.pump();
        Dialog saving = latestDialog();
        assertTrue(saving instanceof DialogLoading);
        // Robolectric's recorder writes no segment file, so joining the audio fails.
        m.idleRecorder();
        assertEquals(m.app.getString(R.string.save_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(saving.isShowing());
        assertEquals(0, RecorderService.state);
        assertTrue(records(m).isEmpty());
    }

    @Test
    public void calibrationStepsWithinBoundsAndOkPersists() {
        // Preloads 47 so the calibration panel starts from it.
        prefs.edit().putFloat("calibrateValue", 47).apply();
        MeterRig m = new MeterRig(true);
        m.sample(1000, 20);
        m.tap(R.id.iv_calibrate_btn);
        assertEquals(View.VISIBLE, m.view(R.id.ll_calibrate_layout).getVisibility());
        assertEquals("20", m.digits(R.id.ll_before_calibrate_tv_layout));
        assertEquals("47", m.digits(R.id.ll_calibrate_tv_layout));

        // Held: a step at once and one every 500 ms until the finger lifts.
        View add = m.view(R.id.iv_calibrate_add);
        // The long press steps once at once and again after 500 ms: 47 to 49.
        add.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(49, m.activity.calibrateValue, 0);
        add.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the finger lifts, two more seconds add nothing.
        assertEquals(49, m.activity.calibrateValue, 0);
        m.tap(R.id.iv_calibrate_add);
        m.tap(R.id.iv_calibrate_add);
        // Two taps from 49 give only 50 and disable the add button, so 50 is the upper bound.
        assertEquals(50, m.activity.calibrateValue, 0);
        assertFalse(add.isEnabled());
        m.tap(R.id.tv_calibrate_ok);
        assertEquals(50, prefs.getFloat("calibrateValue", 0), 0);
        m.sample(1200, 20);
        // With 50 saved, a later sample of level 20 reads 70, that is 20 plus 50.
        assertEquals(70, RecorderService.currentDb, 0);
        assertEquals("70", m.digits(R.id.ll_current_tv_layout));

        m.tap(R.id.iv_calibrate_btn);
        m.tap(R.id.iv_calibrate_subtract);
        assertEquals(49, m.activity.calibrateValue, 0);
        assertTrue(add.isEnabled());
        m.tap(R.id.tv_calibrate_cancel);
        // Cancel restores the saved 50 after subtracting to 49 had re-enabled add.
        assertEquals(50, m.activity.calibrateValue, 0);
        assertEquals(View.GONE, m.view(R.id.ll_calibrate_layout).getVisibility());

        m.tap(R.id.iv_record_btn);
        m.tap(R.id.iv_calibrate_btn);
        m.tap(R.id.iv_calibrate_subtract);
        // While recording is paused, subtract changes nothing and a toast says calibration is not
        // allowed.
        assertEquals(50, m.activity.calibrateValue, 0);
        assertEquals(m.app.getString(R.string.can_not_calibrate_when_pause), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marksAreAddedRetitledAndDeleted() {
        MeterRig m = new MeterRig(true);
        m.sample(1000, 65);
        m.tap(R.id.ll_mark_btn);
        Dialog mark = latestDialog();
        assertEquals("00:01", ((TextView) mark.findViewById(R.id.tv_mark_time)).getText().toString());
        ((EditText) mark.findViewById(R.id.et_input)).setText("door");
        click(mark, R.id.tv_ok);
        // The mark dialog shows the sample's time. On OK the level 65 and the typed title are
        // appended to the "mark_information" string.
        assertEquals("10,65,door,;", prefs.getString("mark_information", null));

        m.tap(R.id.iv_show_mark_list);
        RecyclerView list = m.view(R.id.main_mark_recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Lets the list's posted layout run so its first child exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(0).performClick();
        Dialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.et_input)).setText("window");
        click(edit, R.id.tv_ok);
        // Editing a mark replaces its title in place, keeping the other fields.
        assertEquals("10,65,window,;", prefs.getString("mark_information", null));

        list.getChildAt(0).performClick();
        click(latestDialog(), R.id.tv_delete);
        click(latestDialog(), R.id.tv_ok);
        // Delete asks for confirmation. Removing the only mark leaves an empty string and shows
        // the empty-list label.
        assertEquals("", prefs.getString("mark_information", null));
        assertEquals(View.VISIBLE, m.view(R.id.main_tv_mark_empty).getVisibility());
    }

    @Test
    public void themeButtonSwitchesAndPersists() {
        MeterRig m = new MeterRig(true);
        m.sample(200, 50);
        m.sample(400, 70);
        m.tap(R.id.bottom_ll_theme);
        // The theme defaults to light, so the first tap stores false.
        assertFalse(prefs.getBoolean("isLight", true));
        // The digit rows are redrawn in the new colours, each under its own label.
        assertEquals("50", m.digits(R.id.ll_min_tv_layout));
        assertEquals("70", m.digits(R.id.ll_max_tv_layout));
        assertEquals(m.app.getColor(R.color.dark_background_content),
                ((ColorDrawable) m.view(R.id.cl_main_root).getBackground()).getColor());
        m.tap(R.id.bottom_ll_theme);
        assertTrue(prefs.getBoolean("isLight", false));
        assertEquals(m.app.getColor(R.color.light_background_content),
                ((ColorDrawable) m.view(R.id.cl_main_root).getBackground()).getColor());
    }

    @Test
    public void warningFollowsTheThreshold() {
        MeterRig m = new MeterRig(true);
        // Marks the alert sound as loaded so a play request on it is recorded.
        shadowOf(m.activity.soundPool).notifyResourceLoaded(R.raw.alert_sound, true);
        m.sample(1000, 92);
        assertEquals(View.VISIBLE, m.view(R.id.ll_record_warning).getVisibility());
        assertEquals(300, shadowOf(m.activity.vibrator).getMilliseconds());
        assertTrue(shadowOf(m.activity.soundPool).wasResourcePlayed(R.raw.alert_sound));
        // 92 shows the warning with a 300 ms vibration and the alert sound; 88 hides it again.
        m.sample(1200, 88);
        assertEquals(View.GONE, m.view(R.id.ll_record_warning).getVisibility());

        prefs.edit().putBoolean("isEnableWarning", false).apply();
        m.sample(1400, 100);
        // Turning warnings off takes effect without recreating the activity: even 100 shows no
        // warning.
        assertEquals(View.GONE, m.view(R.id.ll_record_warning).getVisibility());
    }

    @Test
    public void levelTextAndButtonOpenTheNoiseLevels() {
        MeterRig m = new MeterRig(true);
        for (int id : new int[]{R.id.tv_level, R.id.iv_level_btn}) {
            // Both the level text and its button open the same dialog titled with the "about"
            // string.
            m.tap(id);
            Dialog about = latestDialog();
            assertTrue(about.isShowing());
            assertEquals(m.app.getString(R.string.about),
                    ((TextView) about.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Dismissed so each iteration checks a freshly shown dialog.
            about.dismiss();
        }
    }

    @Test
    public void backLeavesTheApp() {
        MeterRig m = new MeterRig(true);
        // Back finishes the activity directly, with no confirmation dialog.
        m.activity.onBackPressed();
        assertTrue(m.activity.isFinishing());
    }
}
