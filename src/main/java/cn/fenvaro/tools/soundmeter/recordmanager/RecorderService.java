/*
 * Keeps one recording session alive across screens. onStartCommand turns intent commands into
 * SoundRecorder calls, and SoundRecorder reports back through onStatus. The readings live in
 * public static fields that any screen can read. state goes to 1 on start and to 2 when the
 * recorder reports a pause. It returns to 0 through endSession after a save, a reset or event 5. A
 * bound screen reaches the service through LocalBinder, and the receiver lets a camera broadcast
 * stop the recorder.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import cn.fenvaro.tools.soundmeter.models.RecordInfo;

import database.RecordDatabase;

/**
 * Runs the recording session: takes the commands 200 start/resume, 201 pause, 202 stop and save,
 * 203 reset in the extra "sound_meter_service_one", keeps the session's readings and statistics
 * (calibration offset included) and saves a finished session as a history record.
 */
public class RecorderService extends Service implements SoundRecorder.StatusListener {
    // 0 idle, 1 recording, 2 paused.
    public static int state = 0;
    /**
     * These are the session statistics in calibrated dB; each event 1 updates them and endSession
     * zeroes them.
     */
    public static float currentDb, minDb, maxDb, avgDb;
    // Active recording time of the last sample, in milliseconds.
    public static long elapsedTime;

    private final LocalBinder binder = new LocalBinder();
    /**
     * The binder of the bound screen; null while no screen is bound.
     */
    public LocalBinder listener;

    private SoundRecorder recorder;
    private SharedPreferences prefs;
    /**
     * sumDb and sampleCount are the running sum and count behind avgDb; a sampleCount of 0 also
     * means minDb holds no reading yet.
     */
    private float sumDb;
    private int sampleCount;
    // Whether the session being saved keeps its audio file.
    private boolean keepAudio;

    // The camera sends 56 when it takes the microphone.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("is_change_ui", 0) == 56) {
                recorder.stopRecorder();
            }
        }
    };

    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The service is both the context and the status listener of its recorder, so every
        // recorder event lands in onStatus.
        recorder = new SoundRecorder(this, this);
        // The receiver is registered as not exported for the service's whole life and is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, receiver,
                new IntentFilter("fenvaro.app.tools.soundmeter.noisedetector.broadcast"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the extra reads as 0 and falls to default, doing nothing.
        switch (intent.getIntExtra("sound_meter_service_one", 0)) {
            case 200:
                if (state == 0) {
                    // What a stop by SoundRecorder's own time cap keeps; 202 sets its own choice.
                    keepAudio = prefs.getBoolean("isMedia", false);
                }
                recorder.startRecording();
                // state becomes 1 at once, even on resume from 2, whereas 201 leaves state alone
                // until the recorder confirms the pause with event 2.
                state = 1;
                break;
            case 201:
                recorder.stopRecorder();
                break;
            case 202:
                keepAudio = intent.getBooleanExtra("is_save_recorder", false);
                recorder.broadcastState(57);
                // onStatus(4) saves the record, at once or after the segments are joined.
                recorder.stopAndSave(keepAudio, false);
                break;
            case 203:
                // Ending the session first makes the onStatus(4) of the discard save nothing.
                endSession();
                recorder.stopAndSave(false, false);
                recorder.broadcastState(203);
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onStatus(int event, long duration, int amplitude) {
        switch (event) {
            case 1:
                // For example, amplitude 48 with calibrateValue -5 gives 43; a calibration that
                // pushes a reading below zero is held at 0, so -3 becomes 0.
                currentDb = Math.max(0, amplitude + prefs.getFloat("calibrateValue", 0));
                elapsedTime = duration;
                // The first sample always sets minDb; otherwise the zeroed minDb of a fresh
                // session would stay 0.
                if (sampleCount == 0 || currentDb < minDb) {
                    minDb = currentDb;
                }
                if (currentDb > maxDb) {
                    maxDb = currentDb;
                }
                sumDb += currentDb;
                sampleCount++;
                // For example, readings 40, 50 and 60 give sumDb 150, sampleCount 3 and avgDb 50.
                avgDb = sumDb / sampleCount;
                break;
            case 2:
                state = 2;
                recorder.broadcastState(2);
                break;
            case 4:
                // The state check makes a second event 4, or one that follows a reset, save
                // nothing.
                if (state != 0) {
                    // The save comes before endSession because saveRecord reads the statistics and
                    // the recorder log that endSession zeroes and clears.
                    saveRecord();
                    endSession();
                    recorder.broadcastState(4);
                }
                break;
            case 5:
                endSession();
                break;
            default:
                break;
        }
    }

    /**
     * Combines SoundRecorder's static start time, name and file path with this session's
     * statistics and log; the path is set only when the session keeps its audio.
     */
    private void saveRecord() {
        RecordInfo info = new RecordInfo();
        info.setStartTime(SoundRecorder.getStartTime());
        info.setDuration(elapsedTime);
        info.setMinValue(minDb);
        info.setAvgValue(avgDb);
        info.setMaxValue(maxDb);
        info.setTitle(SoundRecorder.getOutputName());
        if (keepAudio) {
            info.setPath(SoundRecorder.getFilePath());
        }
        info.setStorageVolume(recorder.getLog());
        info.setMark(prefs.getString("mark_information", ""));
        RecordDatabase.getInstance(this).addRecord(info);
    }

    private void endSession() {
        state = 0;
        currentDb = minDb = maxDb = avgDb = 0;
        elapsedTime = 0;
        sumDb = 0;
        sampleCount = 0;
        recorder.clearLog();
    }

    public SoundRecorder getRecorder() {
        return recorder;
    }

    /**
     * Detaches the bound screen; with stopIfIdle the service also stops when no session runs.
     */
    public void release(boolean stopIfIdle) {
        // Dropping the callback and listener leaves a running session going with no screen
        // attached; the service stops only when no session runs.
        recorder.setCallback(null);
        listener = null;
        if (stopIfIdle && state == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        listener = binder;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        listener = binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        listener = null;
        // true: the next bind comes through onRebind.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        recorder.stopRecorder();
        recorder.release();
    }
}
