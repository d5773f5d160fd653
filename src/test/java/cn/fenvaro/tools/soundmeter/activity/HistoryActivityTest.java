/*
 * Robolectric tests for the history list and the delete screen it opens, run against the shared
 * RecordDatabase. Each test empties the database, saves its own records through save, opens
 * HistoryActivity with open, and reads rows back through titles and row. Background loading is
 * forced to run inline so lists are filled before assertions. The delete tests also launch
 * HistoryDeleteActivity from the intent the history screen started. They then hand its result back
 * to the history screen to check that the list reloads.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordInfo;

import database.RecordDatabase;
import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class HistoryActivityTest {
    private RecordDatabase db;

    /**
     * Clears every stored record so a test sees only what it saves. It also makes paused
     * AsyncTasks run on the calling thread, so loads complete inside open.
     */
    @Before
    public void clearRecords() {
        db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (HistoryRecord record : db.getAllRecords()) {
            db.deleteRecord(record.getId());
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The fixed 65_000 ms duration and 30/45.5/70 levels are what the row-format assertions
     * expect: "01:05" and "Min 30.0 Avg 45.5 Max 70.0 dB".
     */
    private RecordInfo save(String title, String remark, long startTime, String path) {
        RecordInfo info = new RecordInfo();
        info.setTitle(title);
        info.setRemark(remark);
        info.setStartTime(startTime);
        info.setDuration(65_000);
        info.setMinValue(30);
        info.setAvgValue(45.5f);
        info.setMaxValue(70);
        info.setPath(path);
        db.addRecord(info);
        return info;
    }

    /**
     * setup() drives the activity to resumed. Idling the main looper then runs work posted during
     * startup, such as adapter updates after a load.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> titles(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        // Starts at 1 because an empty history still reports one item, so record rows begin at
        // adapter position 1.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(activity, listId, i).findViewById(R.id.record_item_tv_title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Idles first so pending layout has run. findViewHolderForAdapterPosition returns null for
        // an unbound position, which would throw here.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRecordsNewestFirst() {
        // An empty database still yields exactly one adapter item, the non-record row skipped by
        // titles.
        HistoryActivity empty = open(HistoryActivity.class, null);
        assertEquals(1, ((RecyclerView) empty.findViewById(R.id.history_recycler_view)).getAdapter().getItemCount());

        save("Morning", null, 1_000_000, null);
        save(null, null, 3_000_000, null);
        save("Noon", null, 2_000_000, null);
        HistoryActivity history = open(HistoryActivity.class, null);
        // Ordered by start time, 3_000_000 first. The untitled record shows its formatted start
        // time in place of a title.
        assertEquals(List.of(TimeUtils.formatTime(3_000_000), "Noon", "Morning"),
                titles(history, R.id.history_recycler_view));
        View first = row(history, R.id.history_recycler_view, 1);
        assertEquals("01:05", ((TextView) first.findViewById(R.id.record_item_tv_duration)).getText().toString());
        assertEquals("Min 30.0 Avg 45.5 Max 70.0 dB",
                ((TextView) first.findViewById(R.id.record_item_tv_levels)).getText().toString());
        // The selection check mark is hidden on the plain history list.
        assertEquals(View.GONE, first.findViewById(R.id.record_item_iv_check).getVisibility());
    }

    @Test
    public void searchKeepsTitleOrRemarkMatchesIgnoringCase() {
        save("Street noise", null, 1, null);
        save("Office", "next to the street", 2, null);
        save("Park", "quiet", 3, null);
        HistoryActivity history = open(HistoryActivity.class, null);
        ((EditText) history.findViewById(R.id.history_et_search)).setText("STREET");
        shadowOf(Looper.getMainLooper()).idle();
        // "STREET" matches "Street noise" by title and "Office" by remark, ignoring case; "Park"
        // is dropped. Newest first puts Office (time 2) before Street noise (time 1).
        assertEquals(List.of("Office", "Street noise"), titles(history, R.id.history_recycler_view));
    }

    @Test
    public void deleteSelectedRecordsAndTheirAudio() throws Exception {
        File audio = File.createTempFile("rec", ".mp3");
        save("Rec A", null, 1, null);
        save("Other", null, 2, null);
        save("Rec B", null, 3, audio.getPath());
        HistoryActivity history = open(HistoryActivity.class, null);
        ((EditText) history.findViewById(R.id.history_et_search)).setText("rec");
        history.findViewById(R.id.history_iv_delete).performClick();
        // The delete screen is opened for a result and receives the active search text as the
        // "search" extra.
        Intent intent = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals("rec", intent.getStringExtra("search"));

        // Select-all tapped while the records are still loading does nothing.
        List<Runnable> loading = new ArrayList<>();
        // Queues the load instead of running it, so the select-all click below lands before any
        // records exist.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        HistoryDeleteActivity delete = open(HistoryDeleteActivity.class, intent);
        delete.findViewById(R.id.history_delete_iv_select_all).performClick();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loading.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete list keeps the "rec" filter: two rows, newest first.
        assertEquals(List.of("Rec B", "Rec A"), titles(delete, R.id.history_delete_recycler_view));
        delete.findViewById(R.id.history_delete_iv_delete).performClick();
        // Deleting with nothing selected only shows a toast, without a confirmation dialog.
        assertEquals(delete.getString(R.string.history_delete_no_select), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        delete.findViewById(R.id.history_delete_iv_select_all).performClick();
        assertEquals("2", text(delete, R.id.history_delete_tv_title_number));
        // Select-all toggles: a second click clears the selection again, from 2 to 0.
        delete.findViewById(R.id.history_delete_iv_select_all).performClick();
        assertEquals("0", text(delete, R.id.history_delete_tv_title_number));
        // Row 1 is Rec B, the newest match and the one holding the audio file.
        row(delete, R.id.history_delete_recycler_view, 1).performClick();
        assertEquals("1", text(delete, R.id.history_delete_tv_title_number));

        delete.findViewById(R.id.history_delete_iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Confirming removes the record's audio file as well as its database row, leaving 2 of 3
        // records.
        assertFalse(audio.exists());
        assertTrue(delete.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        assertEquals(2, db.getAllRecords().size());

        // Feeding the delete result back makes the history screen reload; under the kept "rec"
        // filter only Rec A remains.
        shadowOf(history).receiveResult(intent, Activity.RESULT_OK, shadowOf(delete).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Rec A"), titles(history, R.id.history_recycler_view));
    }

    @Test
    public void longPressPreselectsTheSameRecordUnderSearch() {
        save("Rec A", null, 1, null);
        save("Other", null, 2, null);
        save("Rec B", null, 3, null);
        HistoryActivity history = open(HistoryActivity.class, null);
        ((EditText) history.findViewById(R.id.history_et_search)).setText("rec");
        shadowOf(Looper.getMainLooper()).idle();
        // With the filter applied, position 1 is Rec B and position 2 is Rec A, so this
        // long-presses Rec A.
        row(history, R.id.history_recycler_view, 2).performLongClick();
        Intent intent = shadowOf(history).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("hasSelectedId", false));

        HistoryDeleteActivity delete = open(HistoryDeleteActivity.class, intent);
        // The delete screen opens with one record preselected. It is again at row 2, so the
        // preselection follows the same record in the equally filtered list.
        assertEquals("1", text(delete, R.id.history_delete_tv_title_number));
        assertTrue(row(delete, R.id.history_delete_recycler_view, 2).findViewById(R.id.record_item_iv_check).isSelected());
        delete.findViewById(R.id.history_delete_iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(2, db.getAllRecords().size());
        // Only Rec A was deleted; no remaining record's stored JSON contains its title.
        for (HistoryRecord record : db.getAllRecords()) {
            assertFalse(record.getHistoryJson().contains("Rec A"));
        }
    }
}
