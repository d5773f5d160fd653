/*
 * Tests the watermark drawn over the camera preview: switching among its layouts, the settings
 * dialog, date and time formats, locating the place and editing its name, and the decibel spectrum
 * strip. setUp opens a visible camera screen with camera and microphone granted and marks a click
 * as just made. View taps then advance the system clock a second so each passes the click guard,
 * while dialog taps do not. Location runs through a shadowed LocationManager and a geocoder that
 * always answers with one address. Geocoding happens on a real thread, so its results are awaited
 * by polling.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import cn.fenvaro.tools.soundmeter.camera.view.WaterMarkView;
import cn.fenvaro.tools.soundmeter.dialog.LocationDialog;
import cn.fenvaro.tools.soundmeter.dialog.LocationPermissionDialog;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import utils.ClickUtils;
import fenvaro.app.tools.soundmeter.noisedetector.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = CameraWaterMarkTest.OneAddressGeocoder.class)
public class CameraWaterMarkTest {
    /**
     * Both location permissions, requested and granted together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private WaterMarkView waterMark;

    /** A geocoder that knows one place, whichever instance is asked. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Lyon");
            address.setThoroughfare("Rue Neuve");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        // Granting both first means no permission dialog opens over the screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // visible() attaches the window, so views are laid out and measured before the tests read
        // them.
        controller = Robolectric.buildActivity(CameraActivity.class).setup().visible();
        activity = controller.get();
        idle();
        waterMark = activity.findViewById(R.id.camera_water_mark_view);
        // Sets the last accepted click to now: the clock restarts with each test.
        ClickUtils.isFastClick(Integer.MIN_VALUE);
    }

    @After
    public void tearDown() {
        RecorderService.state = 0;
        RecorderService.currentDb = 0;
        // Each test builds a new activity, so the old one is taken through its end of life.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(View view) {
        // A second on the system clock separates this click from the last accepted one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    private static void tap(Dialog dialog, int id) {
        // Dialog buttons are clicked without moving the clock.
        dialog.findViewById(id).performClick();
        idle();
    }

    private <T extends View> T mark(int id) {
        // Searches only inside the watermark view.
        return waterMark.findViewById(id);
    }

    private String locationText() {
        return this.<TextView>mark(R.id.water_mark_tv_location).getText().toString();
    }

    /** Ids and text sizes of a layout tree, enough to tell the eight watermark layouts apart. */
    private static String shape(View view) {
        // Each node is its id's entry name, or - when it has none, then a TextView's size in
        // pixels, then each child in parentheses. A FrameLayout without an id holding a TextView
        // tv_a at 32 px gives -(tv_a32.0).
        StringBuilder s = new StringBuilder(view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView) {
            s.append(((TextView) view).getTextSize());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append('(').append(shape(((ViewGroup) view).getChildAt(i))).append(')');
            }
        }
        return s.toString();
    }

    private void assertLayout(int layoutId) {
        assertEquals(1, waterMark.getChildCount());
        // The template is inflated with a FrameLayout parent so its layout parameters resolve, but
        // false keeps it unattached. Only the single child the watermark holds is compared.
        View expected = LayoutInflater.from(activity).inflate(layoutId, new FrameLayout(activity), false);
        assertEquals(shape(expected), shape(waterMark.getChildAt(0)));
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(LOCATION);
    }

    /** Hands LocationManager one fix; the geocoding runs on a real thread. */
    private void fix() {
        // A GPS fix at fixed coordinates; the shadow geocoder ignores them anyway.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(4.83);
        // Delivers the fix to the listeners the activity registered. The geocoding that follows
        // finishes on another thread, so the place text is awaited.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        await(() -> !locationText().isEmpty());
    }

    /** Background work runs on a real thread: idles the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Up to 500 rounds of idling the looper and parking 10 ms give about five real seconds
        // before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void layoutButtonsSwitchTheLayoutAndKeepSettingsAndPlace() {
        grantLocation();
        // Locating first gives a place whose text must survive every layout switch below.
        tap(mark(R.id.water_mark_iv_location));
        fix();
        tap(R.id.camera_iv_show_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Toggling the current-decibel row and confirming hides that value in every layout that
        // follows.
        tap(settings, R.id.ll_current_db);
        tap(settings, R.id.tv_ok);
        tap(R.id.camera_iv_camera_layout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_cl_water_mark_layout).getVisibility());
        assertLayout(R.layout.layout_water_mark_one);

        int[] buttons = {R.id.camera_iv_water_mark_layout_one, R.id.camera_iv_water_mark_layout_two,
                R.id.camera_iv_water_mark_layout_three, R.id.camera_iv_water_mark_layout_four};
        int[] layouts = {R.layout.layout_water_mark_one, R.layout.layout_water_mark_two,
                R.layout.layout_water_mark_three, R.layout.layout_water_mark_four};
        // Visits layouts three, four, two and one in that order, so each switch starts from a
        // different layout.
        for (int chosen : new int[]{2, 3, 1, 0}) {
            tap(buttons[chosen]);
            assertLayout(layouts[chosen]);
            for (int b = 0; b < 4; b++) {
                // Only the chosen button has a drawable; the other three show none.
                assertEquals(b == chosen, ((ImageView) activity.findViewById(buttons[b])).getDrawable() != null);
            }
            // The settings and place chosen before the switch are carried into the new layout.
            assertEquals(View.INVISIBLE, mark(R.id.water_mark_tv_current_db).getVisibility());
            assertEquals(View.VISIBLE, mark(R.id.water_mark_tv_avg_db).getVisibility());
            assertEquals("Lyon\nRue Neuve", locationText());
            assertEquals(View.VISIBLE, mark(R.id.water_mark_tv_location).getVisibility());
        }
    }

    /**
     * A 480 by 560 dp screen makes the preview span the full width, and then each watermark layout
     * uses its small variant.
     */
    @Test
    @Config(qualifiers = "w480dp-h560dp-xhdpi")
    public void fullWidthPreviewUsesTheSmallLayouts() {
        assertLayout(R.layout.layout_water_mark_one_small);
        tap(R.id.camera_iv_camera_layout);
        tap(R.id.camera_iv_water_mark_layout_three);
        assertLayout(R.layout.layout_water_mark_three_small);
    }

    @Test
    public void settingsDialogAppliesOnOkOnly() {
        // The rows toggle the current dB, the location and the graph, and choose the second date
        // and time formats.
        int[] rows = {R.id.ll_current_db, R.id.ll_location, R.id.ll_graph, R.id.rb_date_format_two, R.id.rb_time_format_two};
        tap(R.id.camera_iv_show_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int row : rows) {
            tap(dialog, row);
        }
        // Cancel drops all five changes: the views keep their state, and the time stays 24-hour
        // with no AM or PM.
        tap(dialog, R.id.tv_cancel);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, mark(R.id.water_mark_tv_current_db).getVisibility());
        assertEquals(View.VISIBLE, mark(R.id.water_mark_iv_location).getVisibility());
        assertEquals(View.VISIBLE, mark(R.id.water_mark_camera_volume_spectrum_view).getVisibility());
        TextView time = mark(R.id.water_mark_tv_time);
        assertFalse(time.getText().toString().endsWith("M"));

        tap(R.id.camera_iv_show_setting);
        dialog = ShadowDialog.getLatestDialog();
        for (int row : rows) {
            tap(dialog, row);
        }
        // Choosing format two unchecks format one in the dialog before anything is applied.
        assertFalse(((RadioButton) dialog.findViewById(R.id.rb_time_format_one)).isChecked());
        tap(dialog, R.id.tv_ok);
        // OK applies them. The current reading and its unit are hidden but the max stays, the
        // location and graph are gone, and the text becomes the date, two spaces, then 12-hour
        // time.
        assertEquals(View.INVISIBLE, mark(R.id.water_mark_tv_current_db).getVisibility());
        assertEquals(View.INVISIBLE, mark(R.id.water_mark_tv_db).getVisibility());
        assertEquals(View.VISIBLE, mark(R.id.water_mark_tv_max_db).getVisibility());
        assertEquals(View.GONE, mark(R.id.water_mark_iv_location).getVisibility());
        assertEquals(View.GONE, mark(R.id.water_mark_camera_volume_spectrum_view).getVisibility());
        String date = new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date());
        assertTrue(time.getText().toString(), time.getText().toString().matches(date + "  \\d\\d:\\d\\d:\\d\\d [AP]M"));

        tap(R.id.camera_iv_show_setting);
        dialog = ShadowDialog.getLatestDialog();
        // Toggling location once more and confirming brings its icon back, so each row flips its
        // setting.
        tap(dialog, R.id.ll_location);
        tap(dialog, R.id.tv_ok);
        assertEquals(View.VISIBLE, mark(R.id.water_mark_iv_location).getVisibility());
    }

    @Test
    public void dateAndTimeFormats() {
        TextView time = mark(R.id.water_mark_tv_time);
        String[] dates = {"yy/MM/dd", "MM/dd/yy", "dd/MM/yy"};
        for (int style = 0; style < dates.length; style++) {
            // With the fourth argument true and the sixth false, the text is only the date, in the
            // style the fifth argument picks: 0, 1 and 2 map to the three patterns above.
            waterMark.applySettings(true, true, true, true, style, false, 0, true, true, "", false);
            assertEquals(new SimpleDateFormat(dates[style], Locale.US).format(new Date()), time.getText().toString());
        }
        // The sixth argument true with the fourth false gives the time alone. The seventh picks
        // 24-hour at 0 and 12-hour at 1, and with both the fourth and sixth false the text is
        // hidden.
        waterMark.applySettings(true, true, true, false, 0, true, 0, true, true, "", false);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        waterMark.applySettings(true, true, true, false, 0, true, 1, true, true, "", false);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d [AP]M"));
        waterMark.applySettings(true, true, true, false, 0, false, 1, true, true, "", false);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void locatesThePlaceAndEditsItsName() {
        tap(mark(R.id.water_mark_iv_location));
        // The first tap asks for location under request code 32.
        assertEquals(32, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantLocation();
        // The result is delivered by hand with both permissions granted, which starts locating.
        activity.onRequestPermissionsResult(32, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix();
        assertEquals("Lyon\nRue Neuve", locationText());
        // A found place swaps the locate icon for the shown-location icon.
        assertEquals(View.GONE, mark(R.id.water_mark_iv_location).getVisibility());
        assertEquals(View.VISIBLE, mark(R.id.water_mark_iv_location_show).getVisibility());
        // The looper is run 1.1 s on, then polled until the manager has no listeners left, so
        // updates stop once a place is found.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        await(() -> shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

        tap(mark(R.id.water_mark_tv_location));
        LocationDialog dialog = (LocationDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_input);
        // The edit dialog opens with the current place text.
        assertEquals("Lyon\nRue Neuve", input.getText().toString());
        input.setText("Harbour");
        tap(dialog, R.id.tv_ok);
        // The entered name is shown with an ideographic space, U+3000, in front of it.
        assertEquals("\u3000Harbour", locationText());

        tap(mark(R.id.water_mark_tv_location));
        dialog = (LocationDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("");
        tap(dialog, R.id.tv_ok);
        // Confirming an empty name leaves the previous text in place.
        assertEquals("\u3000Harbour", locationText());

        tap(mark(R.id.water_mark_tv_location));
        tap(ShadowDialog.getLatestDialog(), R.id.tv_relocate);
        // Relocate hides the place and disables the locate icon while a new fix is sought.
        assertFalse(mark(R.id.water_mark_iv_location).isEnabled());
        assertEquals(View.GONE, mark(R.id.water_mark_tv_location).getVisibility());
    }

    @Test
    public void locatingThatCannotStartSaysWhy() {
        tap(mark(R.id.water_mark_iv_location));
        assertEquals(32, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clearing the queue makes the next started activity the one the dialog's OK opens.
        shadowOf(app).clearNextStartedActivities();
        // A refusal of both shows the location permission dialog, whose OK opens the app's details
        // page.
        activity.onRequestPermissionsResult(32, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LocationPermissionDialog);
        tap(dialog, R.id.tv_ok);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        grantLocation();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // With permission granted but both providers off, the same dialog type leads instead to
        // the location source settings.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tap(mark(R.id.water_mark_iv_location));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LocationPermissionDialog);
        tap(dialog, R.id.tv_ok);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A network provider but no active network ends with a toast and the icon enabled again,
        // so the user can retry.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(mark(R.id.water_mark_iv_location));
        assertEquals(activity.getString(R.string.co_network_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(mark(R.id.water_mark_iv_location).isEnabled());
    }

    @Test
    public void noFixWithinTheTimeoutFailsOnce() {
        grantLocation();
        tap(mark(R.id.water_mark_iv_location));
        // The icon stays disabled while a fix is sought.
        assertFalse(mark(R.id.water_mark_iv_location).isEnabled());
        // No toast at 17 s and one by 18.5 s: the timeout lies between the two, and it fires once.
        ShadowLooper.idleMainLooper(17, TimeUnit.SECONDS);
        assertEquals(0, ShadowToast.shownToastCount());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.positioning_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(mark(R.id.water_mark_iv_location).isEnabled());
        // The icon comes back enabled and visible for another try.
        assertEquals(View.VISIBLE, mark(R.id.water_mark_iv_location).getVisibility());

        // A new try gets its own full time, whatever the first one had left pending.
        tap(mark(R.id.water_mark_iv_location));
        // Five seconds into the second try there is still one toast, and the icon is still
        // disabled.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(mark(R.id.water_mark_iv_location).isEnabled());
    }

    /** The strip draws one segment per point, the first a fixed origin. */
    private int spectrumPoints() {
        // A 10 by 10 canvas is enough because the shadow canvas records draw calls rather than
        // pixels; the count is its path draws.
        View spectrum = mark(R.id.water_mark_camera_volume_spectrum_view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        spectrum.draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    @Test
    public void spectrumAdvancesWhileRecordingAndClearsWhenIdle() {
        RecorderService.currentDb = 60;
        RecorderService.state = 1;
        // A second of recording yields at least five path draws.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int recorded = spectrumPoints();
        assertTrue(String.valueOf(recorded), recorded >= 5);
        RecorderService.state = 2;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Pausing, state 2, freezes the strip at the same count.
        assertEquals(recorded, spectrumPoints());
        RecorderService.state = 0;
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Idle, state 0, clears the strip to the origin alone within 200 ms.
        assertEquals(1, spectrumPoints());
    }
}
