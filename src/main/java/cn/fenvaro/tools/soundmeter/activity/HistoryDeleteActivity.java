/*
 * Lets the user pick stored sound records and delete them together with their audio files.
 * onCreate binds the views, applies the light or dark theme and picks a banner, then reads the
 * intent extras and starts LoadHistoryTask. That task decodes each database record from JSON,
 * optionally filters by the search text, sorts newest first and hands the list to RecordAdapter.
 * Row taps, the select-all button and an optional preselected row all feed selectedItems, whose
 * size drives the count label and the delete button tint. Confirming the dialog removes files and
 * database rows, sets RESULT_OK and closes with a slide-down animation.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordInfo;

import com.google.gson.Gson;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import statusbar.StatusBarUtils;
import database.RecordDatabase;
import adapter.RecordAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.ActivityHelper;
import utils.TimeUtils;
import utils.DrawableUtils;

public class HistoryDeleteActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RelativeLayout toolbar;
    private TextView numberText;
    private ImageView backButton;
    private ImageView selectAllButton, deleteButton;
    /**
     * Records shown in the list, filled by the background task; the list the task returns is this
     * same list.
     */
    private List<RecordInfo> historyItems = new ArrayList<>();
    /**
     * Records currently checked; its size is the number shown in the title and decides whether
     * delete is enabled.
     */
    private List<RecordInfo> selectedItems = new ArrayList<>();
    /**
     * Checked flags keyed by one-based row position, handed to the adapter so rows draw their
     * checked state.
     */
    private SparseBooleanArray selectedStates = new SparseBooleanArray();
    /**
     * True when the next select-all tap should check everything; false once every loaded record is
     * selected.
     */
    private boolean selectAllToggle = true;
    /**
     * Whether the caller asked for one row to start checked.
     */
    private boolean hasSelectedId;
    /**
     * Two ints from the intent, used as the row position and pixel offset for
     * scrollToPositionWithOffset.
     */
    private int[] jumpPosition;
    /**
     * One-based index, in the sorted list, of the row the caller preselected.
     */
    private int selectedPosition;
    private RecordAdapter adapter;
    private boolean isLightTheme;
    /**
     * Tracks whether the delete icon currently shows the enabled tint, so updateTitleCount redraws
     * it only when the selection crosses between zero and non-zero.
     */
    private boolean deleteEnabled;
    private TextView selectTitle;
    /**
     * Search text from the caller; when empty, every record is loaded.
     */
    private String searchKeyword;

    /**
     * bindViews must run before setupPage, because theming, listeners and the count label all use
     * the bound views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_delete);
        bindViews();
        setupPage();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.history_delete_recycler_view);
        toolbar = findViewById(R.id.history_delete_rl_toolbar);
        selectTitle = findViewById(R.id.history_delete_tv_title_select);
        numberText = findViewById(R.id.history_delete_tv_title_number);
        backButton = findViewById(R.id.history_delete_iv_back);
        selectAllButton = findViewById(R.id.history_delete_iv_select_all);
        deleteButton = findViewById(R.id.history_delete_iv_delete);
        // adContainer is not declared in this class, so it comes from BaseActivity.
        adContainer = findViewById(R.id.fl_google_ad);
    }

    private void setupPage() {
        // Runs before readIntentExtras so isLightTheme is set by the time updateDeleteButton picks
        // a disabled tint from it.
        applyTheme();

        // Alternate between the two banner variants on each visit
        int number = preferences.getInt("show_banner_number", 0);
        // The counter alternates between 0 and 1. A stored 0 becomes 1 and loads the regular
        // banner; the next visit sees 1, resets it to 0 and loads the large one.
        if (number == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadLargeBanner();
        } else {
            preferences.edit().putInt("show_banner_number", ++number).apply();
            loadBanner();
        }

        // Sets the count label and delete tint, then starts the asynchronous load; the adapter
        // does not exist until that load finishes.
        readIntentExtras();
        // The activity is the click listener for all three buttons; onClick routes by view id.
        backButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_delete_iv_back:
                finish();
                break;
            case R.id.history_delete_iv_select_all:
                toggleSelectAll();
                break;
            case R.id.history_delete_iv_delete:
                confirmDelete();
                break;
        }
    }

    @Override
    public void finish() {
        // Overridden so every close, including the one after a deletion, uses the slide-down exit
        // animation.
        super.finish();
        overridePendingTransition(R.anim.anim_silent, R.anim.from_top_to_bottom);
    }

    private void readIntentExtras() {
        selectedPosition = getIntent().getIntExtra("id", 0);
        hasSelectedId = getIntent().getBooleanExtra("hasSelectedId", false);
        searchKeyword = getIntent().getStringExtra("search");
        // Entering with one row preselected starts the count at 1; otherwise it starts at 0.
        if (hasSelectedId) {
            numberText.setText("1");
            jumpPosition = getIntent().getIntArrayExtra("jump_to_selected_item_position");
        } else {
            numberText.setText("0");
        }
        // The delete button starts enabled exactly when a row is preselected, matching the count
        // just shown.
        deleteEnabled = hasSelectedId;
        updateDeleteButton(deleteEnabled);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        new LoadHistoryTask(this).execute();
    }

    /**
     * Loads, filters and sorts records off the main thread, then installs the adapter; it also
     * serves as the adapter's row-click listener. The activity is held weakly so a pending task
     * does not keep a closed activity alive, and each callback does nothing once it is gone.
     */
    private static class LoadHistoryTask extends AsyncTask<Void, Void, List<RecordInfo>> implements RecordAdapter.OnItemClickListener {
        private WeakReference<HistoryDeleteActivity> activityRef;

        private LoadHistoryTask(HistoryDeleteActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<RecordInfo> doInBackground(Void... voids) {
            HistoryDeleteActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    Gson gson = new Gson();
                    // Each stored record keeps its data as JSON text, which Gson turns into a
                    // RecordInfo.
                    for (HistoryRecord historyRecord : RecordDatabase.getInstance(activity.getApplicationContext()).getAllRecords()) {
                        RecordInfo recordInfo = gson.fromJson(historyRecord.getHistoryJson(), RecordInfo.class);
                        if (TextUtils.isEmpty(activity.searchKeyword)) {
                            activity.historyItems.add(recordInfo);
                        } else {
                            // Keep records whose title or remark contains the search keyword
                            String title = TextUtils.isEmpty(recordInfo.getTitle()) ?
                                    TimeUtils.formatTime(recordInfo.getStartTime()) : recordInfo.getTitle();
                            // An untitled record is matched against its formatted start time
                            // instead of a title.
                            String remark = recordInfo.getRemark();
                            if (title.toLowerCase().contains(activity.searchKeyword) ||
                                    (remark != null && remark.toLowerCase().contains(activity.searchKeyword))) {
                                activity.historyItems.add(recordInfo);
                            }
                        }
                    }
                    // Descending start time puts the newest record first. Adapter positions and
                    // selectedPosition are counted against this order.
                    Collections.sort(activity.historyItems, (r1, r2) -> Long.compare(r2.startTime, r1.startTime));
                    // Returns the activity's own list, so onPostExecute receives historyItems
                    // itself.
                    return activity.historyItems;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<RecordInfo> list) {
            super.onPostExecute(list);
            HistoryDeleteActivity activity = activityRef.get();
            // A null list, from a failure or a lost activity, leaves adapter null; toggleSelectAll
            // then returns early.
            if (activity != null && list != null) {
                if (activity.hasSelectedId) {
                    // selectedPosition is one-based against the sorted list: position 1 is list
                    // element 0. The checked-state map is keyed by the same one-based value.
                    activity.selectedItems.add(list.get(activity.selectedPosition - 1));
                    activity.selectedStates.put(activity.selectedPosition, true);
                }
                // The adapter gets selectedStates, so the preselected row is already marked when
                // first drawn.
                activity.adapter = new RecordAdapter(activity.getApplicationContext(), list, activity.isLightTheme, activity.selectedStates);
                activity.recyclerView.setAdapter(activity.adapter);

                // If the only record is the preselected one, the selection already covers
                // everything, so select-all should next clear: one record and one selected gives 1
                // == 1.
                if (activity.selectedItems.size() == activity.historyItems.size()) {
                    activity.selectAllToggle = false;
                }
                activity.adapter.setOnItemClickListener(this);

                if (activity.hasSelectedId) {
                    // Scrolls to the row the user came from.
                    activity.layoutManager.scrollToPositionWithOffset(activity.jumpPosition[0], activity.jumpPosition[1]);
                    activity.adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onItemClick(int position, RecordAdapter.RecordViewHolder holder) {
            HistoryDeleteActivity activity = activityRef.get();
            if (activity != null) {
                if (holder.checkView.isSelected()) {
                    activity.selectedItems.add(activity.historyItems.get(position - 1));
                    // Checking the last unchecked record makes the selection complete, so
                    // select-all switches to clearing.
                    if (activity.selectedItems.size() == activity.historyItems.size() &&
                            activity.selectAllToggle) {
                        activity.selectAllToggle = false;
                    }
                } else {
                    activity.selectedItems.remove(activity.historyItems.get(position - 1));
                    // Any unchecked row means select-all should check everything again.
                    if (!activity.selectAllToggle) {
                        activity.selectAllToggle = true;
                    }
                }
                activity.updateTitleCount();
            }

        }
    }

    /**
     * With nothing selected only a toast appears; otherwise a confirmation dialog opens, whose
     * confirm deletes and closes the screen while cancel does nothing.
     */
    private void confirmDelete() {
        if (selectedItems.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.history_delete_no_select), Toast.LENGTH_SHORT).show();
        } else {
            new CommonDialog(this, isLightTheme, false, getString(R.string.delete), getString(R.string.history_delete_dialog_message),
                    getString(R.string.ok), new CommonDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    deleteSelected();
                    finish();
                }

                @Override
                public void onCancel() {
                }
            }).show();
        }
    }

    /**
     * For each selected record, removes its audio file when a path is set and the file exists,
     * then deletes its database row by id; the row is deleted even when there is no file. The
     * in-memory list, adapter and count are then updated.
     */
    private void deleteSelected() {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).getPath() != null) {
                File file = new File(selectedItems.get(i).getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
            RecordDatabase.getInstance(getApplicationContext()).deleteRecord(selectedItems.get(i).getId());
        }
        historyItems.removeAll(selectedItems);
        adapter.setAllSelected(false);
        selectedItems.clear();
        adapter.notifyDataSetChanged();
        updateTitleCount();
        Toast.makeText(getApplicationContext(), getString(R.string.history_delete_success), Toast.LENGTH_SHORT).show();

        // RESULT_OK tells the caller that records changed; the empty Intent carries no data.
        setResult(RESULT_OK, new Intent());
    }

    /**
     * The selection is rebuilt from scratch on each tap: selecting copies every loaded record,
     * clearing leaves it empty.
     */
    private void toggleSelectAll() {
        // Nothing to select until the records have loaded.
        if (adapter == null) {
            return;
        }
        selectedItems.clear();
        if (selectAllToggle) {
            adapter.setAllSelected(true);
            selectAllToggle = false;
            selectedItems.addAll(historyItems);
        } else {
            adapter.setAllSelected(false);
            selectAllToggle = true;
        }
        updateTitleCount();
    }

    /**
     * Writes the count, then retints the delete icon only when the count crosses zero. Example: 0
     * to 1 enables it, 1 to 2 leaves it alone, 1 to 0 disables it.
     */
    private void updateTitleCount() {
        numberText.setText(String.valueOf(selectedItems.size()));
        if (selectedItems.size() > 0 && !deleteEnabled) {
            updateDeleteButton(true);
            deleteEnabled = true;
        } else if (selectedItems.size() == 0 && deleteEnabled) {
            updateDeleteButton(false);
            deleteEnabled = false;
        }
    }

    /**
     * Enabled uses one highlight color in both themes; disabled uses a gray chosen by the theme.
     */
    private void updateDeleteButton(boolean enable) {
        Drawable deleteDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_delete, null);
        if (enable) {
            deleteButton.setImageDrawable(DrawableUtils.tint(deleteDrawable, getResources().getColor(R.color.history_delete_btn_color)));
        } else if (isLightTheme) {
            deleteButton.setImageDrawable(DrawableUtils.tint(deleteDrawable, getResources().getColor(R.color.btn_gray_color)));
        } else {
            deleteButton.setImageDrawable(DrawableUtils.tint(deleteDrawable, getResources().getColor(R.color.btn_dark_gray_color)));
        }
    }

    /**
     * Reads the "isLight" preference, defaulting to light, and colors the system bars, toolbar,
     * icons, title texts and list background to match.
     */
    private void applyTheme() {
        isLightTheme = preferences.getBoolean("isLight", true);
        if (isLightTheme) {
            StatusBarUtils.setTranslucentForView(this, 0, null);
            StatusBarUtils.setLightStatusBar(this);
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Light status and navigation bar flags make the system draw dark icons on the light
            // bars.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(getResources().getColor(R.color.light_background_content));
            toolbar.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            Drawable backDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_close, null);
            backButton.setImageDrawable(DrawableUtils.tint(backDrawable, getResources().getColor(R.color.light_text_color)));
            selectAllButton.setImageResource(R.drawable.ic_nav_select_all);
            selectTitle.setTextColor(getResources().getColor(R.color.light_text_color));
            numberText.setTextColor(getResources().getColor(R.color.light_text_color));
            recyclerView.setBackgroundResource(R.color.light_background_content);
            setTheme(R.style.NoTitleTranslucentTheme);
        } else {
            StatusBarUtils.setTranslucentForView(this, 0, null);
            StatusBarUtils.setLightStatusBar(this);
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The dark branch sets no light-bar flags, so system bar icons stay light on the dark
            // background.
            window.getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            toolbar.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            Drawable backDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_close, null);
            backButton.setImageDrawable(DrawableUtils.tint(backDrawable, getResources().getColor(R.color.white)));
            selectAllButton.setImageResource(R.drawable.ic_nav_select_all_dark);
            selectTitle.setTextColor(getResources().getColor(R.color.white));
            numberText.setTextColor(getResources().getColor(R.color.white));
            recyclerView.setBackgroundResource(R.color.dark_background_content);
            setTheme(R.style.AppThemeDark);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports each resume to ActivityHelper.
        ActivityHelper.onActivityResumed(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
