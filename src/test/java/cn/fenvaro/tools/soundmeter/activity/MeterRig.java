/*
 * Builds MainActivity under Robolectric with a live RecorderService instance registered as the
 * target of bindService, then gives tests helpers that drive the screen the way a device would.
 * Construction order matters: statics are reset, the microphone permission is granted, the service
 * is created and its binder registered, and only then is the activity set up, so its bind reaches
 * this service. pump() is the hand-off point, and every helper ends with it. It delivers intents
 * the activity started to onStartCommand and drains the main looper before any assertion runs.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import cn.fenvaro.tools.soundmeter.recordmanager.SoundRecorder;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import database.RecordDatabase;
import utils.ClickUtils;
import utils.DecibelFilter;

/**
 * The meter screen with the real RecorderService bound as Android would bind it: the activity's
 * started intents reach the service's onStartCommand.
 */
public final class MeterRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public final RecorderService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public MeterRig(boolean micGranted) {
        freshProcess();
        if (micGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        service = Robolectric.buildService(RecorderService.class).create().get();
        // Hands the binder from the service's own onBind to the shadow, so a bindService for this
        // component connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.onBind(new Intent()));
        // setup() takes the activity through creation to resume, during which it may bind and
        // start the service; the pump below delivers those starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump();
    }

    /** Statics outlive a test in Robolectric's sandbox; this puts them as a new process has them. */
    public static void freshProcess() {
        RecorderService.state = 0;
        RecorderService.currentDb = RecorderService.minDb = RecorderService.maxDb = RecorderService.avgDb = 0;
        RecorderService.elapsedTime = 0;
        DecibelFilter.value = 0;
        // setStatic returns the cached instance it replaces, so the old database can be closed and
        // the next getInstance finds none cached.
        RecordDatabase database = (RecordDatabase) setStatic(RecordDatabase.class, "instance", null);
        if (database != null) {
            database.close();
        }
        // Half of Long.MIN_VALUE lies far in the past, yet it leaves room to subtract it from a
        // current clock reading without overflowing a long.
        setStatic(ClickUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
    }

    private static Object setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving a stale static
            // behind.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and hands every started intent to the service, until both are quiet. */
    public void pump() {
        Intent intent;
        // Delivering a start may post new main-looper work that starts the service again, so the
        // loop repeats until an idle pass leaves no started intent.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the oldest started intent off the shadow's queue, so every intent is
            // delivered exactly once.
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Flags are 0 and the start id is always 1.
                service.onStartCommand(intent, 0, 1);
            }
        } while (intent != null);
    }

    /** One level where the device's sampler reports it: the service's listener, then the screen. */
    public void sample(long ms, int db) {
        service.onStatus(1, ms, db);
        activity.onSample(ms, db);
        pump();
    }

    /** A tap on a view of the screen, past the buttons' debounce. */
    public void tap(int id) {
        // Moving the main clock forward by two seconds also runs anything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        activity.findViewById(id).performClick();
        pump();
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The number a row of digit images shows, read from the glyphs' resource names. */
    public String digits(int id) {
        StringBuilder number = new StringBuilder();
        ViewGroup row = view(id);
        for (int i = 0; i < row.getChildCount(); i++) {
            int res = shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId();
            // Each glyph's resource entry name is stripped to its digits and the first one is
            // kept, so a name containing 7 adds "7"; a name with no digit makes charAt(0) throw.
            number.append(app.getResources().getResourceEntryName(res).replaceAll("\\D", "").charAt(0));
        }
        return number.toString();
    }

    public void idleRecorder() {
        // The recorder thread is drained first because its work can post to the main looper or
        // start the service, which the pump then handles.
        idle(service.getRecorder());
        pump();
    }

    /** Waits until the recorder's own thread has done what it was given. */
    public static void idle(SoundRecorder recorder) {
        try {
            Field field = SoundRecorder.class.getDeclaredField("recordThread");
            field.setAccessible(true);
            // The recorder's HandlerThread is private and read by reflection. Idling its looper,
            // not the main one, lets work handed to that thread finish before the test goes on.
            shadowOf(((HandlerThread) field.get(recorder)).getLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
