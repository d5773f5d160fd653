/*
 * Exercises the camera screen and its preview under Robolectric: permissions, the photo shutter,
 * video recording with its timer and live decibel watermark, flash and flip, deleting abandoned
 * files, and handing the microphone back to the meter service. setUp rewinds statics and installs
 * an audio source that answers every read with the amplitude field, so a test sets the level by
 * assigning it. tearDown zeroes RecorderService's statics. Time moves only through the idle
 * helpers, and each tap first advances the looper a second.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import cn.fenvaro.tools.soundmeter.dialog.CameraPermissionDialog;
import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import fenvaro.app.tools.soundmeter.noisedetector.R;
import utils.ClickUtils;
import utils.DecibelFilter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class CameraActivityTest {
    /**
     * The application whose shadow grants permissions and records every broadcast the activity
     * sends.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // The microphone's level: every sample the recorder reads has this amplitude.
    private volatile short amplitude = 1000;
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test in Robolectric's sandbox; a fresh process has them so.
        Field last = ClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, Long.MIN_VALUE / 2);
        // Clears the value the decibel filter carries between readings, so the first reading is
        // not smoothed toward an earlier test's readings.
        DecibelFilter.value = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Fills exactly the requested slice and reports all of it read, so every sample in
                // a buffer has the current amplitude.
                Arrays.fill(data, offset, offset + size, amplitude);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // The sandbox keeps statics across tests, and the camera's meter text reads these fields.
        RecorderService.state = 0;
        RecorderService.currentDb = RecorderService.minDb = RecorderService.maxDb = RecorderService.avgDb = 0;
    }

    private void open(String... granted) {
        // Permissions are granted before setup so the activity sees them while it is created;
        // idling then runs the work it posted.
        shadowOf(app).grantPermissions(granted);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        camera = controller.get();
        idle();
    }

    private void open() {
        open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private static void idle() {
        // Runs only the messages already due, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the looper clock, running delayed messages that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(Activity activity, int id) {
        // The one-second gap makes the click guard treat this as a new click rather than a repeat
        // of the previous tap.
        idleFor(1000);
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) camera.findViewById(id)).getText().toString();
    }

    private int iconOf(Activity activity, int id) {
        // Reports the drawable's source resource id, so icon checks compare resource ids rather
        // than bitmaps.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, so the field must be declared
        // there and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private int cameraId() throws Exception {
        // Reads cameraId from the activity's private camera object, in two reflective steps.
        return (int) field(field(camera, "camera"), "cameraId");
    }

    /** The "is_change_ui" codes of the meter broadcasts sent so far. */
    private List<Integer> meterBroadcasts() {
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // A broadcast without the extra counts as 0.
            codes.add(intent.getIntExtra("is_change_ui", 0));
        }
        return codes;
    }

    /** The settings app as the device has it, so the permission page resolves. */
    private void installSettingsPage() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "AppDetails";
        // Registers a match for exactly the details intent that PermissionPageUtils builds, so its
        // resolve check returns the intent instead of null.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null)), info);
    }

    /** Video mode, shutter: the recorder starts 200 ms later and reads the microphone every 200 ms. */
    private void startRecording() {
        tap(camera, R.id.camera_tv_video);
        tap(camera, R.id.camera_iv_camera_operation);
        // After this wait the recorder is running, so each further idleFor(200) yields one
        // reading.
        idleFor(200);
    }

    private Intent startedPreview(Activity activity) {
        // Takes the next started activity off the queue, so calling it twice checks two separate
        // launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void awaitDeleted(File file) throws InterruptedException {
        // The file is removed after the tap returns, so this polls real time, at most 250 × 20 ms
        // = 5 s, before failing.
        for (int i = 0; i < 250 && file.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(file.exists());
    }

    @Test
    public void opensOnCameraZeroWithThePreviewAtThreeByFourAndTheLiveMeter() throws Exception {
        open();
        assertEquals(0, cameraId());
        View preview = camera.findViewById(R.id.camera_preview_root_layout);
        // 360 dp at xhdpi is 720 px wide, and a three-by-four preview of that width is 720 × 4 / 3
        // = 960 px tall.
        assertEquals(720, preview.getWidth());
        assertEquals(960, preview.getHeight());
        // Layout one's button carries the selected icon at start.
        assertEquals(R.drawable.ic_water_mark_layout_selected_white, iconOf(camera, R.id.camera_iv_water_mark_layout_one));
        // An idle meter is started through the meter screen's broadcast.
        assertEquals(Arrays.asList(55), meterBroadcasts());
        // An idle service shows dashes. Once state is 1, the next 200 ms tick shows 61.7 as 61,
        // truncated rather than rounded.
        assertEquals("--", text(R.id.water_mark_tv_current_db));
        RecorderService.state = 1;
        RecorderService.currentDb = 61.7f;
        idleFor(200);
        assertEquals("61", text(R.id.water_mark_tv_current_db));
    }

    @Test
    public void aMissingPermissionIsAskedForAndAForeverRefusalOpensTheSettingsPage() {
        installSettingsPage();
        // Only the camera is granted, so the rationale dialog appears for the microphone, and OK
        // asks for that permission alone under request code 103.
        open(Manifest.permission.CAMERA);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CameraPermissionDialog && dialog.isShowing());
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(103, shadowOf(camera).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(camera).getLastRequestedPermission().requestedPermissions));
        // Nothing starts the meter while the microphone permission is missing.
        assertTrue(meterBroadcasts().isEmpty());

        // No rationale after a refusal: "don't ask again" was chosen.
        camera.onRequestPermissionsResult(103, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The details page opens because installSettingsPage made it resolvable.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());

        // Granted there: back on the camera the meter is started.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Pausing and resuming makes the activity check the permission again and send the start
        // broadcast.
        controller.pause().resume();
        assertEquals(Arrays.asList(55), meterBroadcasts());
    }

    @Test
    public void theShutterSavesThePhotoAndThePreviewShowsIt() {
        open();
        // Photo is the default mode, so the shutter alone takes a picture and opens the preview
        // with its file path.
        tap(camera, R.id.camera_iv_camera_operation);
        Intent intent = startedPreview(camera);
        assertTrue(intent.getBooleanExtra("enter_camera_preview_is_photo", false));
        String path = intent.getStringExtra("enter_camera_preview_filepath");
        assertTrue(new File(path).isFile());

        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();
        ImageView photo = preview.findViewById(R.id.camera_preview_iv_photo);
        // The stand-in camera's picture is portrait, 480 x 640.
        assertEquals(480, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aVideoPausesTheMeterRecordsWithTimerAndDbAndThePreviewPlaysIt() {
        // A running meter service is created first, so there is something for the camera to pause
        // when it takes the microphone.
        ServiceController<RecorderService> meter = Robolectric.buildService(RecorderService.class).create();
        meter.get().onStartCommand(new Intent().putExtra("sound_meter_service_one", 200), 0, 1);
        open();
        startRecording();
        // The camera takes the microphone: the meter pauses.
        assertTrue(meterBroadcasts().contains(56));
        assertEquals(2, RecorderService.state);
        // The paused meter's last level is loud; the camera's own readings decide the warning.
        RecorderService.currentDb = 95;
        // Five readings, 200 ms apart.
        for (int i = 0; i < 5; i++) {
            idleFor(200);
        }
        // Five readings at 200 ms make 1000 ms, shown as 00:01. Amplitude 1000 reads as 60 dB.
        assertEquals("00:01", text(R.id.camera_tv_record_time));
        assertEquals("60", text(R.id.water_mark_tv_current_db));
        assertEquals(View.GONE, camera.findViewById(R.id.water_mark_ll_warning).getVisibility());

        // The same button toggles pause and resume. Its icon shows play while paused and pause
        // while recording.
        tap(camera, R.id.camera_iv_recording_video_operation);
        assertEquals(R.drawable.ic_home_play_black, iconOf(camera, R.id.camera_iv_recording_video_operation));
        tap(camera, R.id.camera_iv_recording_video_operation);
        assertEquals(R.drawable.ic_home_pause_black, iconOf(camera, R.id.camera_iv_recording_video_operation));

        // Stopping the video opens the preview and sends 55 so that the meter resumes.
        tap(camera, R.id.camera_iv_recording_video);
        Intent intent = startedPreview(camera);
        assertFalse(intent.getBooleanExtra("enter_camera_preview_is_photo", true));
        assertEquals(55, (int) meterBroadcasts().get(meterBroadcasts().size() - 1));

        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();
        VideoView video = preview.findViewById(R.id.camera_preview_video_view);
        ShadowVideoView player = shadowOf(video);
        assertEquals(intent.getStringExtra("enter_camera_preview_filepath"), player.getVideoPath());
        // The preview starts playback on open; tapping the video pauses it, and the play button
        // resumes it.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        tap(preview, R.id.camera_preview_video_view);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        tap(preview, R.id.camera_preview_iv_video_view_play);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // The service was created outside any activity, so it is destroyed here.
        meter.destroy();
    }

    @Test
    public void cancelOrBackDuringARecordingDeletesIt() throws Exception {
        open();
        startRecording();
        // filePath is read once recording is under way, when the file already exists on disk.
        File first = new File((String) field(camera, "filePath"));
        assertTrue(first.exists());
        tap(camera, R.id.camera_iv_recording_video_cancel);
        awaitDeleted(first);

        startRecording();
        File second = new File((String) field(camera, "filePath"));
        // Back during a recording only discards it: the activity stays open and nothing else is
        // launched.
        camera.onBackPressed();
        awaitDeleted(second);
        assertFalse(camera.isFinishing());
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void flashTogglesTheTorchAndFlipSwitchesCameras() throws Exception {
        open();
        // The settings object is kept so that each tap's effect can be read from its private
        // flashMode.
        Object settings = ((com.fenvaro.lib.cameracompat.CooCamera) field(camera, "camera")).getSettings();
        // One tap switches to torch with the lit icon, and a second tap switches back to off. Flip
        // alternates between cameras 1 and 0.
        tap(camera, R.id.camera_iv_flash);
        assertEquals("TORCH", field(settings, "flashMode").toString());
        assertEquals(R.drawable.ic_camera_nav_flash_on, iconOf(camera, R.id.camera_iv_flash));
        tap(camera, R.id.camera_iv_flash);
        assertEquals("OFF", field(settings, "flashMode").toString());
        assertEquals(R.drawable.ic_camera_nav_flash, iconOf(camera, R.id.camera_iv_flash));

        tap(camera, R.id.camera_iv_flip);
        assertEquals(1, cameraId());
        tap(camera, R.id.camera_iv_flip);
        assertEquals(0, cameraId());
    }

    @Test
    public void thePreviewClosesToCleanedFilesSendsSaveAndShareToRemoveAdsAndGuidesAStorageRefusal() throws Exception {
        open();
        tap(camera, R.id.camera_iv_camera_operation);
        Intent intent = startedPreview(camera);
        File photo = new File(intent.getStringExtra("enter_camera_preview_filepath"));
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();
        // Save and share both start RemoveAdsActivity.
        for (int button : new int[]{R.id.camera_preview_iv_save, R.id.camera_preview_iv_share}) {
            tap(preview, button);
            assertEquals(RemoveAdsActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        }

        installSettingsPage();
        // Request code 102 denied without rationale shows a dialog whose OK opens the app's
        // details page.
        preview.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(preview).getNextStartedActivity().getAction());

        tap(preview, R.id.camera_preview_iv_save_cancel);
        assertTrue(preview.isFinishing());
        // Delivers the preview's cancelled result to the camera, which then removes the folder the
        // photo was in. The removal finishes after this call, hence awaitDeleted.
        shadowOf(camera).receiveResult(intent, Activity.RESULT_CANCELED, null);
        awaitDeleted(photo.getParentFile());
    }

    @Test
    public void aRecordingsStatisticsCountEachReadingWithTheCalibrationOffset() {
        // The offset is in place before the activity reads its preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("calibrateValue", -3).commit();
        open();
        startRecording();
        // 1000 is 60 dB; silence gives no reading; 31623 (90 dB) is smoothed to 75 and banded +5;
        // 10 (20 dB) is smoothed to 47.5. Each is then calibrated by -3.
        for (short level : new short[]{1000, 0, 31623, 10}) {
            amplitude = level;
            idleFor(200);
        }
        // The loop's readings are 57, 77 and 44.5, and the silent sample adds none. The average is
        // therefore (57 + 77 + 44.5) / 3 = 59.5, shown truncated as 59, and the last reading,
        // 44.5, is both the current value and the minimum.
        assertEquals("44", text(R.id.water_mark_tv_current_db));
        assertEquals("44", text(R.id.water_mark_tv_min_db));
        assertEquals("77", text(R.id.water_mark_tv_max_db));
        assertEquals("59", text(R.id.water_mark_tv_avg_db));

        // A new recording starts its statistics afresh.
        tap(camera, R.id.camera_iv_recording_video);
        // Stopping the recording launches the preview, which is taken off the queue so that later
        // launches are checked separately.
        shadowOf(camera).getNextStartedActivity();
        startRecording();
        amplitude = 10;
        idleFor(200);
        // With one reading in the new recording, its maximum equals the current value; a
        // carried-over maximum of 77 would fail this check.
        assertEquals(text(R.id.water_mark_tv_current_db), text(R.id.water_mark_tv_max_db));
    }
}
