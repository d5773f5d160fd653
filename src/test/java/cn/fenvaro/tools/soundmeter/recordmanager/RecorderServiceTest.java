/*
 * Robolectric tests of RecorderService and its SoundRecorder, with MediaRecorder shadowed by Mic
 * so every sample hears the same level. Tests drive the service only through onStartCommand, whose
 * integer extra moves the state. As the asserts show, 200 makes it 1, 201 makes it 2 and 203
 * returns it to 0, while 202 with is_save_recorder true saves the session. After each command the
 * helper drains the recorder's own thread and then the main looper. What the screen would be told
 * is read back from the "is_change_ui" extra of every broadcast sent, and saved sessions are
 * checked as JSON rows in RecordDatabase and as the audio files they point to.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.fenvaro.tools.soundmeter.activity.MeterRig;
import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordInfo;

import com.google.gson.Gson;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import database.RecordDatabase;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderServiceTest.Mic.class)
public class RecorderServiceTest {
    /** A microphone that hears amplitude 1000 (60 dB); Robolectric's hears nothing. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /** Set while another app holds the microphone: start() fails. */
        static boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            return 1000;
        }

        @Implementation
        protected void start() {
            // Throwing here makes the service's attempt to start a new segment fail, which the
            // failed-start test relies on.
            if (busy) {
                throw new IllegalStateException("microphone busy");
            }
            super.start();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private RecorderService service;

    @Before
    public void setUp() {
        MeterRig.freshProcess();
        // busy is static and survives between tests, so it is cleared before each one.
        Mic.busy = false;
        // A new service per test; freshProcess above has already zeroed its static state and
        // closed any cached database.
        service = Robolectric.buildService(RecorderService.class).create().get();
    }

    private void command(int code, boolean keepAudio) {
        service.onStartCommand(new Intent(app, RecorderService.class).putExtra("sound_meter_service_one", code)
                .putExtra("is_save_recorder", keepAudio), 0, 1);
        // A command can hand work to the recorder thread, which may then post to the main looper,
        // hence this order of the two idles.
        MeterRig.idle(service.getRecorder());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void later() {
        // One second of main-looper time lets the periodic sampling run several times before the
        // recorder thread is drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MeterRig.idle(service.getRecorder());
    }

    private List<Integer> broadcasts() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // A broadcast without the extra shows as -1.
            states.add(intent.getIntExtra("is_change_ui", -1));
        }
        return states;
    }

    @SuppressWarnings("unchecked")
    private List<String> segments() throws ReflectiveOperationException {
        Field field = SoundRecorder.class.getDeclaredField("segmentPaths");
        field.setAccessible(true);
        // Copied so that later commands changing the recorder's list do not change what the test
        // holds.
        return new ArrayList<>((List<String>) field.get(service.getRecorder()));
    }

    /** Records a session of two segments (a pause between) and saves it with its audio. */
    private RecordInfo saveTwoSegments(byte[] first, byte[] second) throws Exception {
        long before = System.currentTimeMillis();
        recordTwoSegments(first, second);
        // startTime must fall between the clock readings taken around the session, which shows it
        // is taken from the wall clock when recording begins.
        assertTrue(before <= SoundRecorder.startTime && SoundRecorder.startTime <= System.currentTimeMillis());
        List<HistoryRecord> records = RecordDatabase.getInstance(app).getAllRecords();
        assertEquals(1, records.size());
        RecordInfo info = new Gson().fromJson(records.get(0).getHistoryJson(), RecordInfo.class);
        // The id inside the stored JSON matches the database row's own id.
        assertEquals(records.get(0).getId(), info.getId());
        return info;
    }

    /** The segments get the given audio; a null one is left unwritten. */
    private void recordTwoSegments(byte[] first, byte[] second) throws Exception {
        // Start, sample for a second, pause, sample again, then resume, which opens a second
        // segment file.
        command(200, false);
        later();
        command(201, false);
        later();
        // Segment files are named by the wall-clock millisecond.
        Thread.sleep(5);
        command(200, false);
        List<String> paths = segments();
        // Mic produces no audio, so the test writes the segment files' bytes itself before saving
        // with the audio kept.
        Files.write(Paths.get(paths.get(0)), first);
        if (second != null) {
            Files.write(Paths.get(paths.get(1)), second);
        }
        command(202, true);
    }

    @Test
    public void samplesCarryTheSavedOffsetIntoTheStats() {
        prefs.edit().putFloat("calibrateValue", -10).apply();
        // With the -10 offset, samples of 60, 5 and 80 become 50, -5 and 70. The assertions show
        // the -5 counted as 0, giving min 0, max 70, current 70 and average (50 + 0 + 70) / 3 =
        // 40.
        service.onStatus(1, 0, 60);
        service.onStatus(1, 200, 5);
        service.onStatus(1, 400, 80);
        assertEquals(70, RecorderService.currentDb, 0);
        assertEquals(0, RecorderService.minDb, 0);
        assertEquals(70, RecorderService.maxDb, 0);
        assertEquals(40, RecorderService.avgDb, 0);
        // elapsedTime is the timestamp of the last sample, 400 ms.
        assertEquals(400, RecorderService.elapsedTime);
    }

    @Test
    public void commandsAndTheCameraChangeTheStateAndTellTheScreen() {
        command(200, false);
        assertEquals(1, RecorderService.state);
        command(201, false);
        assertEquals(2, RecorderService.state);
        command(200, false);
        // The test itself sends a broadcast carrying 56 on the app's action; the service,
        // recording again after the resume above, answers by pausing to state 2.
        app.sendBroadcast(new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast")
                .setPackage(app.getPackageName()).putExtra("is_change_ui", 56));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, RecorderService.state);
        command(203, false);
        assertEquals(0, RecorderService.state);
        assertEquals(0, RecorderService.maxDb, 0);
        // The list holds the service's broadcasts and the test's own 56 in the order sent; the
        // stop is announced with 203 itself.
        assertEquals(List.of(1, 2, 1, 56, 2, 203), broadcasts());
        // Stopping with 203 discards the session without writing a record.
        assertTrue(RecordDatabase.getInstance(app).getAllRecords().isEmpty());
    }

    @Test
    public void amrSaveJoinsSegmentsUnderOneHeaderAndRecordsTheSession() throws Exception {
        // recordFormat 1 selects AMR, and the offset of 5 turns Mic's 60 dB into 65. The mark
        // string should come back on the session unchanged.
        prefs.edit().putInt("recordFormat", 1).putFloat("calibrateValue", 5)
                .putString("mark_information", "10,65,door,;").apply();
        // Each segment starts with the same six-byte AMR header; the saved file keeps one header
        // and appends the payloads 1, 2, then 3.
        RecordInfo info = saveTwoSegments(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2},
                new byte[]{'#', '!', 'A', 'M', 'R', '\n', 3});
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3}, Files.readAllBytes(Paths.get(info.getPath())));
        assertTrue(info.getPath().endsWith(".amr"));
        assertEquals(SoundRecorder.startTime, info.getStartTime());
        // Every sample hears 65 dB calibrated; how many come depends on the wall clock.
        String log = info.getStorageVolume();
        assertTrue(log, log.matches("(65;)+"));
        // Each sample adds the three characters "65;" and samples are 200 ms apart, so n samples
        // span (n - 1) × 200 ms; for example "65;65;65;" gives 400.
        assertEquals((log.length() / 3 - 1) * 200, info.getDuration());
        assertEquals(65, info.getMinValue(), 0);
        assertEquals(65, info.getAvgValue(), 0);
        assertEquals(65, info.getMaxValue(), 0);
        assertEquals("10,65,door,;", info.getMark());
        assertEquals(SoundRecorder.getOutputName(), info.getTitle());
        assertTrue(info.getTitle().endsWith(".amr"));
        assertEquals(0, RecorderService.state);
        List<Integer> states = broadcasts();
        // A successful save ends with 57 followed by 4.
        assertEquals(List.of(57, 4), states.subList(states.size() - 2, states.size()));
    }

    @Test
    public void amrSaveSkipsAFailedStartAndASegmentOfNoAudio() throws Exception {
        prefs.edit().putInt("recordFormat", 1).apply();
        byte[] audio = {'#', '!', 'A', 'M', 'R', '\n', 1, 2};
        // The second segment has only three bytes, fewer than the header, so none of it reaches
        // the output and the file equals the first segment.
        RecordInfo info = saveTwoSegments(audio, new byte[]{'#', '!', 'A'});
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(info.getPath())));

        // The first record is deleted so the count below refers only to the second session.
        RecordDatabase.getInstance(app).deleteRecord(info.getId());
        command(200, false);
        later();
        command(201, false);
        // With the microphone busy, resuming cannot start a new segment, so only the first segment
        // exists and the save still keeps its audio.
        Mic.busy = true;
        command(200, false);
        assertEquals(1, segments().size());
        Files.write(Paths.get(segments().get(0)), audio);
        command(202, true);
        List<HistoryRecord> records = RecordDatabase.getInstance(app).getAllRecords();
        assertEquals(1, records.size());
        String path = new Gson().fromJson(records.get(0).getHistoryJson(), RecordInfo.class).getPath();
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
    }

    /**
     * Builds an MP4 in memory holding one AAC track of the given number of frames, made by
     * mp4parser from raw ADTS frames.
     */
    private static byte[] mp4Audio(int frames) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            // ADTS header of an AAC LC, 44.1 kHz mono frame of 16 bytes, then 9 payload bytes.
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x02, 0x1F, (byte) 0xFC});
            adts.write(new byte[9]);
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(out));
        return out.toByteArray();
    }

    @Test
    public void mp3SaveAppendsTheSegmentsAudioTracks() throws Exception {
        // With no recordFormat set the extension is .mp3 but the content is MP4. The two segments'
        // AAC tracks, of 3 and 2 frames, become one sound track of 5 samples.
        RecordInfo info = saveTwoSegments(mp4Audio(3), mp4Audio(2));
        assertTrue(info.getPath().endsWith(".mp3"));
        List<Track> tracks = MovieCreator.build(info.getPath()).getTracks();
        assertEquals(1, tracks.size());
        assertEquals("soun", tracks.get(0).getHandler());
        assertEquals(5, tracks.get(0).getSamples().size());

        // A segment that cannot be read fails the save instead of keeping an empty file.
        RecordDatabase.getInstance(app).deleteRecord(info.getId());
        // Clearing drops the 4 sent by the first save, so the check below sees only the second
        // attempt.
        shadowOf(app).clearBroadcastIntents();
        // Nothing is written to the second segment's path.
        recordTwoSegments(mp4Audio(3), null);
        assertTrue(RecordDatabase.getInstance(app).getAllRecords().isEmpty());
        // The state still returns to 0 after the failed save, and no 4 is broadcast.
        assertEquals(0, RecorderService.state);
        assertFalse(broadcasts().contains(4));
    }
}
