/*
 * Shows every saved record decoded from its JSON, newest first, and narrows the shown list as the
 * user types a search keyword. Loading fills allRecords, and filtering copies the matches into
 * records, which the adapter displays directly. Both steps therefore end in notifyDataSetChanged
 * through filterRecords. The delete button or a long press opens the delete screen for a result,
 * and a RESULT_OK reply reloads everything from the database.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordInfo;

import com.google.gson.Gson;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import database.RecordDatabase;
import adapter.RecordAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.ActivityHelper;
import utils.TimeUtils;

/**
 * Saved records, newest first, kept to those matching the search keyword. HistoryDeleteActivity is
 * opened with the same keyword, so its list and one-based positions match this one.
 */
public class HistoryActivity extends BaseActivity {
    private static final int REQUEST_DELETE = 1;
    /**
     * Every decoded record, sorted; searching never removes anything from it.
     */
    private final List<RecordInfo> allRecords = new ArrayList<>();
    /**
     * The filtered list handed to the adapter; it is cleared and refilled in place, never
     * replaced, because the adapter keeps this list instance.
     */
    private final List<RecordInfo> records = new ArrayList<>();
    private RecordAdapter adapter;
    /** Lowercased, as HistoryDeleteActivity matches it against lowercased titles and remarks. */
    private String keyword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        boolean isLight = preferences.getBoolean("isLight", true);
        applyTheme(isLight);
        findViewById(R.id.history_iv_back).setOnClickListener(this);
        findViewById(R.id.history_iv_delete).setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.history_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No selection map, so rows show no check marks and plain taps do nothing; only the long
        // press reacts.
        adapter = new RecordAdapter(this, records, isLight, null);
        adapter.setOnItemLongClickListener(this::openDeleteWithSelection);
        recyclerView.setAdapter(adapter);
        EditText searchText = findViewById(R.id.history_et_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke refilters the in-memory list; the database is not read again.
                keyword = s.toString().toLowerCase();
                filterRecords();
            }
        });
        loadRecords();
    }

    private void applyTheme(boolean isLight) {
        int textColor = applyWindowTheme(isLight, findViewById(R.id.history_ll_root));
        ((TextView) findViewById(R.id.history_tv_title)).setTextColor(textColor);
        ((TextView) findViewById(R.id.history_et_search)).setTextColor(textColor);
        ((ImageView) findViewById(R.id.history_iv_back)).setColorFilter(textColor);
        ((ImageView) findViewById(R.id.history_iv_delete)).setColorFilter(textColor);
    }

    private void loadRecords() {
        allRecords.clear();
        Gson gson = new Gson();
        // Each row's JSON is turned back into a RecordInfo, with one Gson shared across the load.
        for (HistoryRecord historyRecord : RecordDatabase.getInstance(getApplicationContext()).getAllRecords()) {
            allRecords.add(gson.fromJson(historyRecord.getHistoryJson(), RecordInfo.class));
        }
        // Long.compare with the arguments swapped sorts descending: start times 100, 300, 200
        // become 300, 200, 100.
        Collections.sort(allRecords, (r1, r2) -> Long.compare(r2.startTime, r1.startTime));
        filterRecords();
    }

    // The same match as HistoryDeleteActivity: an untitled record is matched on its start time.
    private void filterRecords() {
        records.clear();
        for (RecordInfo record : allRecords) {
            String title = TextUtils.isEmpty(record.getTitle()) ?
                    TimeUtils.formatTime(record.getStartTime()) : record.getTitle();
            String remark = record.getRemark();
            // An empty keyword matches every record, since every string contains the empty string;
            // a null remark is skipped, so then only the title can match.
            if (title.toLowerCase().contains(keyword) ||
                    (remark != null && remark.toLowerCase().contains(keyword))) {
                records.add(record);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_iv_back:
                finish();
                break;
            case R.id.history_iv_delete:
                startActivityForResult(deleteIntent(), REQUEST_DELETE);
                break;
        }
    }

    // The long-pressed row starts selected, and the delete screen scrolls it to the same place.
    private void openDeleteWithSelection(int position, RecordAdapter.RecordViewHolder holder) {
        Intent intent = deleteIntent();
        // position is the adapter position, one-based into records because of the header, matching
        // the delete screen's list built from the same keyword.
        intent.putExtra("id", position);
        intent.putExtra("hasSelectedId", true);
        // The row's top pixel offset travels with the position, so the delete screen can place
        // that row at the same height.
        intent.putExtra("jump_to_selected_item_position", new int[]{position, holder.itemView.getTop()});
        startActivityForResult(intent, REQUEST_DELETE);
    }

    private Intent deleteIntent() {
        // Every route to the delete screen carries the current keyword, so it filters the same
        // records.
        return new Intent(this, HistoryDeleteActivity.class).putExtra("search", keyword);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the delete screen, or any other result code, keeps the current list
        // untouched.
        if (requestCode == REQUEST_DELETE && resultCode == RESULT_OK) {
            loadRecords();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.onActivityResumed(this);
    }
}
