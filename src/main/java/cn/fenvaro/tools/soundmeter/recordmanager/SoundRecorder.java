/*
 * Records microphone audio as one file per start/resume, samples its level on a background
 * HandlerThread, and on stop joins the files into one output. startRecording opens a new
 * MediaRecorder segment and starts a self-rescheduling sample loop on TickHandler; stopRecorder
 * pauses by releasing the recorder but keeps the segment list; stopAndSave ends the session and
 * posts finishRecording onto the same thread, which merges and deletes the segments. The timing
 * fields startTime, pauseStart and pausedDuration give recorded time without pauses, which paces
 * samples at 200 ms steps. Progress and results reach the caller through StatusListener events and
 * the optional RecordCallback.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import utils.DecibelFilter;
import util.RecordFileUtil;

/**
 * Registered as the error listener of each recorder in startRecording; stopAndSave removes it
 * before stopping.
 */
public class SoundRecorder implements MediaRecorder.OnErrorListener {
    // Recorder
    private MediaRecorder recorder;

    // Recorder thread: runs the sampling ticks and the saving posted by stopAndSave.
    private HandlerThread recordThread;

    // Handler（post Runnable，sendMessage）
    private TickHandler tickHandler;

    // File extension
    private String extension;

    // Time the current recording started, in milliseconds
    public static long startTime;
    /**
     * Set only when a save is requested in finishRecording; static, so getFilePath reads the last
     * saved path from any instance.
     */
    private static String filePath;

    // Save segmented recording (recording paused, file not automatically saved)
    private final List<String> segmentPaths = new ArrayList<>();

    // File name
    private static String outputName;

    private final Context context;
    private final StatusListener statusListener;

    /**
     * Events seen here: 1 per sample, 2 when the recorder is paused or stopped by silence, 3 when
     * stopped without record permission, 4 when a session ends without failure, 5 when saving
     * aborts.
     */
    public interface StatusListener {
        /**
         * duration carries sampleOffset for event 1 and 0 otherwise; amplitude is the adjusted
         * decibel level, not the raw getMaxAmplitude value.
         */
        void onStatus(int event, long duration, int amplitude);
    }

    // Sampling time offset, in milliseconds
    private long sampleOffset = 0L;

    /**
     * Marks that the next startRecording begins a new session and must reset startTime and
     * pausedDuration; stopAndSave sets it back to true.
     */
    public boolean firstStart = true;
    /**
     * Total time spent paused in this session, subtracted from wall time to get recorded time.
     */
    public long pausedDuration = 0L;// In milliseconds
    /**
     * Set when the recorder stops; the next start adds the gap since then to pausedDuration.
     */
    private long pauseStart = 0L;

    // Tracking Volume Variations
    private StringBuilder volumeLog = new StringBuilder();

    // Record callback
    private RecordCallback callback;

    // Record callback interface
    public interface RecordCallback {
        /**
         * timeMs is the recorded-time mark of the sample, a multiple of 200 ms.
         */
        void onSample(long timeMs, int amp);

        void onAbort();

        /**
         * Every call in this class passes 2, for start failures and MediaRecorder errors alike.
         */
        void onRecordError(int what);
    }

    /**
     * Stored as the reading minus one, and lowered by one on each zero reading, so repeated
     * silence reports a falling level.
     */
    private int lastLevel = 0;       // Record the last effective decibel value
    private int silentCount = 0;  // Consecutive zero-value occurrence count

    /**
     * Source of the keys "recording_occupied", "isMedia" and "calibrateValue" read below.
     */
    private final SharedPreferences prefs;

    public SoundRecorder(Context ctx, StatusListener listener) {
        this.context = ctx;
        this.statusListener = listener;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Restart the recording thread and enter recording state
     */
    public void startRecording() {
        // Does nothing while RecorderService.state is 1.
        if (RecorderService.state == 1) {
            return;
        }
        // This flag is set when five silent readings stopped the recorder; a new start clears it.
        if (prefs.getBoolean("recording_occupied", false)) {
            prefs.edit().putBoolean("recording_occupied", false).apply();
        }
        silentCount = 0;

        // Initialize record thread and handler.
        if (recordThread == null) {
            // The thread and handler are created once and survive pauses; only release discards
            // them, after which a later start builds new ones.
            recordThread = new HandlerThread("AudioRecord-Thread");
            recordThread.start();
        }
        if (tickHandler == null) {
            tickHandler = new TickHandler(recordThread.getLooper(), this);
        }

        if (extension == null) {
            // Read once per session; finishRecording sets it back to null so the next session
            // reads the preference again.
            extension = RecordFileUtil.getExtension(prefs);
        }

        // segment path
        String segmentPath = RecordFileUtil.createSegmentPath(context, extension);

        try {
            if (recorder == null) {
                recorder = new MediaRecorder();
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (extension.equals(".mp3")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(96000); // 96kbps
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioEncodingBitRate(96000); // 96kbps
            }
            recorder.setOutputFile(segmentPath);
            recorder.setOnErrorListener(this);
            // MediaRecorder needs source, format, encoder and output file set before prepare, and
            // prepare before start.
            recorder.prepare();
            recorder.start();
            // Listed only once started, so a failed start leaves no segment to join.
            segmentPaths.add(segmentPath);

            long currentTime = System.currentTimeMillis();
            // On a fresh session pauseStart equals now, so the addition below adds nothing.
            if (firstStart) {
                startTime = currentTime;
                pauseStart = currentTime;
                pausedDuration = 0L;
                firstStart = false;
            }
            // Example: start at 0, pause at 10,000, resume at 13,000 ms gives pausedDuration
            // 3,000, so at 15,000 recorded time is 12,000.
            pausedDuration += (currentTime - pauseStart);

            broadcastState(1);
            // Clears the flag set by stopRecorder or stopAndSave before the first sample message,
            // else handleMessage would drop it.
            tickHandler.stopped = false;
            tickHandler.sendEmptyMessage(TickHandler.MSG_SAMPLE);
        } catch (IllegalStateException e) {
            // IllegalStateException is a RuntimeException, so it must be caught here before the
            // broader clause below; this path stops the recorder before releasing it.
            if (callback != null) {
                callback.onRecordError(2);
            }
            try {
                recorder.stop();
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            }
            recorder.release();
            recorder = null;
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            if (callback != null) {
                callback.onRecordError(2);
            }
            // For I/O and other runtime failures the recorder is reset rather than stopped before
            // release.
            recorder.reset();
            recorder.release();
            recorder = null;
            e.printStackTrace();
        }

    }

    /**
     * Saves the recorded segments if requested, then deletes the segment files.
     */
    private void finishRecording(final boolean keepAudio) {
        // If the user chose to save
        if (keepAudio) {
            // Save file path.
            filePath = RecordFileUtil.createRecordPath(context, null, true, extension);
            // Merge the recorded segments into the output file.
            assembleOutput();
        }

        // With no segments there is nothing to delete, but extension is still reset for the next
        // session.
        if (segmentPaths == null || segmentPaths.isEmpty()) {
            extension = null;
            return;
        }
        // Delete the recorded segment files.
        deleteFiles(segmentPaths);
        // Runs whether or not the audio was kept, so a discarded session leaves no segment files
        // behind.
        segmentPaths.clear();
        extension = null;
    }

    /**
     * Writes the recorded segments into the output file.
     */
    private void assembleOutput() {
        FileOutputStream os = null;
        try {
            if (segmentPaths == null) {
                return;
            }
            // Returning here skips the final status, so an empty session sends no event 4.
            if (segmentPaths.isEmpty()) {
                return;
            }
            // Any older file at this path is replaced.
            File newFile = createFile(filePath);
            // A single segment is copied byte for byte, needing no header handling.
            if (segmentPaths.size() == 1) {
                File file = new File(segmentPaths.get(0));
                if (!file.exists()) {
                    abort();
                    return;
                }
                if (newFile != null) {
                    try {
                        os = new FileOutputStream(newFile);
                    } catch (FileNotFoundException e) {
                        abort();
                        e.printStackTrace();
                        return;
                    }
                    if (os != null) {
                        try (FileInputStream is = new FileInputStream(file)) {
                            // The buffer is sized from available(), so large segments cost memory
                            // in one piece; an OutOfMemoryError is caught at the end as an abort.
                            int size = is.available();
                            byte[] buffer = new byte[size];
                            int length;
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }
                        } catch (IOException e) {
                            try {
                                os.close();
                            } catch (IOException ignored) {
                            }
                            abort();
                            e.printStackTrace();
                            return;
                        }
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            abort();
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            } else if (segmentPaths.size() > 1) {
                // Segments recorded with the ".mp3" choice are AAC in a 3GPP container, so they
                // are joined by parsing them as MP4 files rather than by byte concatenation.
                if (RecordFileUtil.getSuffix(filePath).equals("mp3")) {
                    if (!mergeSegments(newFile, segmentPaths)) {
                        abort();
                        return;
                    }
                } else if (RecordFileUtil.getSuffix(filePath).equals("amr") || RecordFileUtil.getSuffix(filePath).equals("3gpp")) {
                    // AMR and 3GPP segments are joined by raw concatenation, keeping only the
                    // first segment's header.
                    if (newFile != null) {
                        try {
                            os = new FileOutputStream(newFile);
                        } catch (FileNotFoundException e) {
                            abort();
                            e.printStackTrace();
                            return;
                        }
                        if (os != null) {
                            try {
                                for (int i = 0; i < segmentPaths.size(); i++) {
                                    File file = new File(segmentPaths.get(i));
                                    FileInputStream is = new FileInputStream(file);
                                    int size = is.available();
                                    byte[] buffer = new byte[size];
                                    int length;
                                    // The first segment is written whole so the output starts with
                                    // a valid header.
                                    if (i == 0) {
                                        while ((length = is.read(buffer)) > 0) {
                                            os.write(buffer, 0, length);
                                        }
                                    } else {
                                        // Skip the 6-byte AMR header of following segments; one of
                                        // no more than a header adds nothing.
                                        while ((length = is.read(buffer)) > 6) {
                                            os.write(buffer, 6, length - 6);
                                        }
                                    }
                                    is.close();
                                }
                            } catch (IOException e) {
                                try {
                                    os.close();
                                } catch (IOException ignored) {
                                }
                                abort();
                                return;
                            }
                            try {
                                os.close();
                            } catch (IOException e) {
                                abort();
                                return;
                            }
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // Treated like other failures: the save is reported as aborted through abort.
            abort();
            e.printStackTrace();
            return;
        }
        // Reached only when every step succeeded; each failure path returns after abort instead.
        statusListener.onStatus(4, 0L, 0);
    }

    /**
     * Reports a failed save to both listeners: onAbort on the callback if set, and event 5 on the
     * status listener.
     */
    private void abort() {
        if (callback != null) {
            callback.onAbort();
        }
        statusListener.onStatus(5, 0L, 0);
    }

    /**
     * Sends the state under "is_change_ui" with the pro flag; a SecurityException from
     * sendBroadcast is logged and the broadcast is skipped.
     */
    void broadcastState(int state) {
        try {
            Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
            intent.putExtra("is_change_ui", state);
            intent.putExtra("is_pro_version", config.AppConfig.isProVersion());
            context.sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false on any exception, including a segment that cannot be parsed, so the caller can
     * abort.
     */
    private static boolean mergeSegments(File newFile, List<String> segmentPaths) {
        try {
            List<Movie> list = new ArrayList<>();
            for (String segmentPath : segmentPaths) {
                Movie movie = MovieCreator.build(segmentPath);
                list.add(movie);
            }
            List<Track> audioTracks = new LinkedList<>();
            for (Movie movie : list) {
                for (Track track : movie.getTracks()) {
                    // "soun" is the MP4 handler type of audio tracks; other tracks are dropped.
                    if (track.getHandler().equals("soun")) {
                        audioTracks.add(track);
                    }
                }
            }
            Movie result = new Movie();
            if (!audioTracks.isEmpty()) {
                // AppendTrack plays the audio tracks one after another in segment order, giving
                // one continuous track.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            // If no audio track was found the movie is still built and written, with no tracks.
            Container out = new DefaultMp4Builder().build(result);
            try (FileOutputStream os = new FileOutputStream(newFile)) {
                out.writeContainer(os.getChannel());
            }
            list.clear();
            return true;
        } catch (Exception e) {
            // assembleOutput then reports the save as aborted.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes each path that exists, then empties the list; any exception stops the loop and is
     * only logged.
     */
    private void deleteFiles(List<String> paths) {
        try {
            for (String path : paths) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            paths.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The file is returned even if createNewFile failed; the later FileOutputStream then reports
     * the error.
     */
    private File createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }


    /**
     * Samples the current level; stops the recorder after five consecutive zero readings.
     */
    private void sampleAmplitude() {
        if (tickHandler == null) {
            return;
        }
        // A stopped handler ends the loop here without rescheduling, so no further samples run
        // until startRecording restarts it.
        if (tickHandler.stopped) {
            return;
        }
        long now = System.currentTimeMillis();
        // Recorded time in ms, excluding pauses; samples are due at 0, 200, 400 and so on of this
        // time.
        long offset = (now - startTime - pausedDuration);
        // 72,000,000 ms is 20 hours of recorded time; the session then ends and is kept or
        // discarded by the "isMedia" preference.
        if (offset >= 72000000L) {
            stopAndSave(prefs.getBoolean("isMedia", false), false);
            return;
        }
        // The first sample is taken at once; if it yields no level, sampleOffset stays 0 and it is
        // retried 50 ms later.
        if (sampleOffset == 0) {
            int amp = 0;
            try {
                amp = recorder.getMaxAmplitude();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            if (amp > 0 && amp < 1000000) {
                // 20·log10 of the amplitude, e.g. 1000 gives 60 dB, before DecibelFilter.
                float db = (float) Math.log10(amp) * 20.0F;
                DecibelFilter.update(db);
                int value = (int) DecibelFilter.value;
                // Readings of 70 and up are raised in bands: a filtered 75 becomes 80, 85 becomes
                // 95, 88 becomes 103 and 90 becomes 110.
                if (value >= 70) {
                    if (value < 80) {
                        value += 5;
                    } else if (value < 87) {
                        value += 10;
                    } else if (value < 89) value += 15;
                    else value += 20;
                }
                amp = value;
                lastLevel = value - 1;
            }
            // A zero reading reuses the last level; if there is none yet, amp stays 0 and nothing
            // is reported.
            if (amp == 0) {
                amp = lastLevel;
            }

            if (amp > 0) {
                statusListener.onStatus(1, sampleOffset, amp);
                // Only the log gets the calibration offset; listeners get the uncalibrated level.
                // Example: offset -3.5 and level 80 log "76;".
                float calibration = prefs.getFloat("calibrateValue", 0.0f);
                int finalDisplay = (int) (calibration + amp);
                volumeLog.append(finalDisplay).append(";");
                if (callback != null) {
                    callback.onSample(sampleOffset, amp);
                }
                // Schedules the next sample at 200 ms of recorded time.
                sampleOffset = 200;
            }
        } else {
            // Samples only once recorded time reaches the next mark: with sampleOffset 400, offset
            // 450 samples and moves the mark to 600, while 350 waits.
            long diff = offset - sampleOffset;
            if (diff >= 0) {
                int amp = 0;
                try {
                    amp = recorder.getMaxAmplitude();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                if (amp > 0 && amp < 1_000_000) {
                    float db = (float) Math.log10(amp) * 20.0F;
                    DecibelFilter.update(db);
                    int value = (int) DecibelFilter.value;
                    if (value >= 70) {
                        if (value < 80) {
                            value += 5;
                        } else if (value < 87) {
                            value += 10;
                        } else if (value < 89) value += 15;
                        else value += 20;
                    }
                    amp = value;
                    lastLevel = value - 1;
                }
                // Silence is counted only after the first sample. After a reading of 80, zero
                // readings report 79, 78, 77, 76, and the fifth stops the recorder without
                // reporting.
                if (amp == 0) {
                    amp = lastLevel;
                    lastLevel--;
                    silentCount++;
                    if (silentCount == 5) {
                        stopRecorder();
                        // Flags the silence stop for other readers; startRecording clears it.
                        prefs.edit().putBoolean("recording_occupied", true).apply();
                        silentCount = 0;
                        // Returning skips rescheduling; the loop resumes only when startRecording
                        // sends a new message.
                        return;
                    }

                } else {
                    if (silentCount != 0) {
                        silentCount = 0;
                    }
                }
                if (amp > 0) {
                    statusListener.onStatus(1, sampleOffset, amp);
                    float calibration = prefs.getFloat("calibrateValue", 0.0f);
                    int finalDisplay = (int) (calibration + amp);
                    volumeLog.append(finalDisplay).append(";");
                    if (callback != null) {
                        callback.onSample(sampleOffset, amp);
                    }
                    sampleOffset += 200;
                }
            }
        }

        if (tickHandler != null) {
            // Polling every 50 ms lets each 200 ms mark be caught at most about 50 ms late.
            tickHandler.sendEmptyMessageDelayed(TickHandler.MSG_SAMPLE, 50);
        }
    }

    /**
     * Quitting the looper and removing callbacks also drops a finishRecording still queued by
     * stopAndSave, so calling this before the save runs leaves the segments unmerged.
     */
    public void release() {
        if (recordThread != null && recordThread.getLooper() != null) {
            recordThread.getLooper().quit();
            recordThread = null;
        }
        if (tickHandler != null) {
            tickHandler.stopped = true;
            tickHandler.removeCallbacksAndMessages(null);
            tickHandler = null;
        }
    }

    /**
     * Pauses: releases the recorder but keeps the segment list and firstStart false, so the next
     * startRecording resumes into a new segment.
     */
    public synchronized void stopRecorder() {
        if (recorder != null) {
            tickHandler.stopped = true;
            try {
                // Taken before stop so the pause gap counts from the moment recording ceased.
                pauseStart = System.currentTimeMillis();
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            statusListener.onStatus(2, 0L, 0);
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (callback != null) {
            callback.onRecordError(2);
        }
    }

    /**
     * Stop recording and save the recording file
     */
    public synchronized void stopAndSave(final boolean keepAudio, boolean noRecordPermission) {
        if (tickHandler != null) {
            tickHandler.stopped = true;
        }
        if (recorder != null) {
            try {
                // Listeners are removed first so stopping raises no further error callbacks; a
                // stop failure is logged and release still runs.
                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);
                recorder.setPreviewDisplay(null);
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }

        // Computed here, while extension is still set; finishRecording resets it to null later on
        // the record thread.
        outputName = RecordFileUtil.createRecordName(context.getApplicationContext(), context.getResources().getString(
                R.string.default_record_name), extension);
        if (tickHandler != null) {
            // Merging and deleting run on the record thread, after the caller returns; no save
            // happens if the handler was already released.
            tickHandler.post(() -> finishRecording(keepAudio));
        }
        // Resets session state so the next startRecording begins anew; the volume log is kept
        // until clearLog.
        this.firstStart = true;
        this.sampleOffset = 0L;
        this.lastLevel = 0;
        this.silentCount = 0;
        if (noRecordPermission) {
            statusListener.onStatus(3, 0L, 0);
        } else {
            // When audio is kept, event 4 or 5 comes later from assembleOutput instead.
            if (!keepAudio) {
                statusListener.onStatus(4, 0L, 0);
            }
        }
    }

    public static String getFilePath() {
        return filePath;
    }

    /**
     * Static, shared by all instances; set by the most recent fresh start.
     */
    public static long getStartTime() {
        return startTime;
    }

    /**
     * Set on each stopAndSave from the default record name resource and the session's extension.
     */
    public static String getOutputName() {
        return outputName;
    }

    public void clearLog() {
        volumeLog.setLength(0);
    }

    /**
     * Semicolon-terminated calibrated levels of every reported sample since the last clearLog,
     * e.g. "80;82;".
     */
    public String getLog() {
        return volumeLog.toString();
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs sampleAmplitude on the record thread's looper for each sample message; finishRecording
     * is posted to it as well.
     */
    private static class TickHandler extends Handler {
        static final int MSG_SAMPLE = 1;
        /**
         * Set by stopRecorder, stopAndSave and release, cleared by startRecording; checked both
         * here and at the top of sampleAmplitude.
         */
        private boolean stopped;
        private final SoundRecorder recorder;

        TickHandler(Looper looper, SoundRecorder recorder) {
            super(looper);
            this.recorder = recorder;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only sample messages trigger sampling; posted Runnables such as finishRecording are
            // run by Handler itself, not through this method.
            if (msg.what == MSG_SAMPLE && !stopped) {
                recorder.sampleAmplitude();
            }
        }
    }
}
