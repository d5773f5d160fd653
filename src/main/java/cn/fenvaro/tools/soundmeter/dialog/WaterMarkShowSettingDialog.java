/*
 * A dialog lets the user choose which of nine display settings are on: current dB,
 * average/min/max, duration, date with one of three formats, time with one of two formats,
 * location and graph. The constructor copies the caller's current values into mutable fields.
 * onCreate inflates the layout, then bindViews looks up every view, then initViewsAndListeners
 * sizes the window, applies light or dark styling, restores check states from the fields and wires
 * the clicks. onClick updates the fields as rows and radio buttons are tapped. OK passes all nine
 * values to the listener and closes the dialog; Cancel closes it without calling the listener.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import fenvaro.app.tools.soundmeter.noisedetector.R;
import utils.DisplayUtils;

public class WaterMarkShowSettingDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private final boolean lightTheme;
    /**
     * These show and format fields start as the constructor arguments and are the dialog's working
     * copy. onClick overwrites them, and OK reports them, so the listener receives these fields
     * rather than states read back from the widgets.
     */
    private boolean showCurrentDb;
    private boolean showAvgMinMax;
    private boolean showDuration;
    private boolean showDate;
    /**
     * In restoreCheckStates, 0 checks the first date button, 1 the second and any other value the
     * third, so an out-of-range value such as 5 shows as the third format until the user picks
     * one.
     */
    private int dateFormat;
    private boolean showTime;
    /**
     * 0 checks the first time button; any other value, such as 1 or -1, checks the second.
     */
    private int timeFormat;
    private boolean showLocation;
    private boolean showGraph;
    /**
     * The listener is invoked directly when OK is tapped and nowhere else, so it must be non-null
     * whenever OK can be pressed.
     */
    private final SettingConfirmListener listener;
    private ConstraintLayout rootLayout;
    private TextView titleText;
    private LinearLayout currentDbLayout;
    private CheckBox currentDbCheckBox;
    private TextView currentDbText;
    private LinearLayout avgMinMaxLayout;
    private CheckBox avgMinMaxCheckBox;
    private TextView avgMinMaxText;
    private LinearLayout durationLayout;
    private CheckBox durationCheckBox;
    private TextView durationText;
    private LinearLayout dateLayout;
    private CheckBox dateCheckBox;
    private TextView dateText;
    private RadioButton dateFormatOne;
    private RadioButton dateFormatTwo;
    private RadioButton dateFormatThree;
    private LinearLayout timeLayout;
    private CheckBox timeCheckBox;
    private TextView timeText;
    private RadioButton timeFormatOne;
    private RadioButton timeFormatTwo;
    private LinearLayout locationLayout;
    private CheckBox locationCheckBox;
    private TextView locationText;
    private LinearLayout graphLayout;
    private CheckBox graphCheckBox;
    private TextView graphText;
    private TextView cancelText;
    private TextView okText;

    public WaterMarkShowSettingDialog(Context context,
                                      boolean lightTheme,
                                      boolean showCurrentDb,
                                      boolean showAvgMinMax,
                                      boolean showDuration,
                                      boolean showDate,
                                      int dateFormat,
                                      boolean showTime,
                                      int timeFormat,
                                      boolean showLocation,
                                      boolean showGraph,
                                      SettingConfirmListener listener) {
        // The context is also kept in a field, because the theme colours and the screen width used
        // for sizing are read from it later.
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.showCurrentDb = showCurrentDb;
        this.showAvgMinMax = showAvgMinMax;
        this.showDuration = showDuration;
        this.showDate = showDate;
        this.dateFormat = dateFormat;
        this.showTime = showTime;
        this.timeFormat = timeFormat;
        this.showLocation = showLocation;
        this.showGraph = showGraph;
        this.listener = listener;
    }

    private void initViewsAndListeners() {
        // This runs from onCreate after bindViews; applyTheme and restoreCheckStates dereference
        // the view fields that bindViews fills.
        Window window = getWindow();
        // The window background is made transparent so that only the drawable that applyTheme sets
        // on rootLayout is seen behind the content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The width is 86% of the screen width, truncated to int; for example, a 1080 px screen
        // gives 928.8, which becomes 928.
        layoutParams.width = (int) (DisplayUtils.getScreenWidth(context) * 0.86);
        window.setAttributes(layoutParams);
        applyTheme();

        restoreCheckStates();

        // Clicks are taken on the whole row layouts rather than the checkboxes, so tapping
        // anywhere in a row toggles it; each radio button and both bottom texts get their own
        // listener.
        currentDbLayout.setOnClickListener(this);
        avgMinMaxLayout.setOnClickListener(this);
        durationLayout.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        dateFormatOne.setOnClickListener(this);
        dateFormatTwo.setOnClickListener(this);
        dateFormatThree.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        timeFormatOne.setOnClickListener(this);
        timeFormatTwo.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        graphLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.cl_root);
        titleText = findViewById(R.id.tv_title);
        currentDbLayout = findViewById(R.id.ll_current_db);
        currentDbCheckBox = findViewById(R.id.cb_current_db);
        currentDbText = findViewById(R.id.tv_current_db);
        avgMinMaxLayout = findViewById(R.id.ll_avg_min_max);
        avgMinMaxCheckBox = findViewById(R.id.cb_avg_min_max);
        avgMinMaxText = findViewById(R.id.tv_avg_min_max);
        durationLayout = findViewById(R.id.ll_duration);
        durationCheckBox = findViewById(R.id.cb_duration);
        durationText = findViewById(R.id.tv_duration);
        dateLayout = findViewById(R.id.ll_date);
        dateCheckBox = findViewById(R.id.cb_date);
        dateText = findViewById(R.id.tv_date);
        dateFormatOne = findViewById(R.id.rb_date_format_one);
        dateFormatTwo = findViewById(R.id.rb_date_format_two);
        dateFormatThree = findViewById(R.id.rb_date_format_three);
        timeLayout = findViewById(R.id.ll_time);
        timeCheckBox = findViewById(R.id.cb_time);
        timeText = findViewById(R.id.tv_time);
        timeFormatOne = findViewById(R.id.rb_time_format_one);
        timeFormatTwo = findViewById(R.id.rb_time_format_two);
        locationLayout = findViewById(R.id.ll_location);
        locationCheckBox = findViewById(R.id.cb_location);
        locationText = findViewById(R.id.tv_location);
        graphLayout = findViewById(R.id.ll_graph);
        graphCheckBox = findViewById(R.id.cb_graph);
        graphText = findViewById(R.id.tv_graph);
        cancelText = findViewById(R.id.tv_cancel);
        okText = findViewById(R.id.tv_ok);
    }

    /**
     * The checkboxes and radio buttons are set from the fields the constructor stored, so the
     * dialog opens showing the caller's current choices.
     */
    private void restoreCheckStates() {
        currentDbCheckBox.setChecked(showCurrentDb);
        avgMinMaxCheckBox.setChecked(showAvgMinMax);
        durationCheckBox.setChecked(showDuration);
        dateCheckBox.setChecked(showDate);
        // Only one date button is set checked here. The others keep their layout-defined state,
        // since nothing clears them at this point.
        if (dateFormat == 0) {
            dateFormatOne.setChecked(true);
        } else if (dateFormat == 1) {
            dateFormatTwo.setChecked(true);
        } else {
            dateFormatThree.setChecked(true);
        }
        timeCheckBox.setChecked(showTime);
        if (timeFormat == 0) {
            timeFormatOne.setChecked(true);
        } else {
            timeFormatTwo.setChecked(true);
        }
        locationCheckBox.setChecked(showLocation);
        graphCheckBox.setChecked(showGraph);
    }

    /**
     * rootBgRes, buttonBgRes, checkboxBgRes and radioButtonRes are drawable resource ids; the three
     * text colour parameters are already resolved colour values. Cancel uses the title colour and
     * OK its own colour.
     */
    private void applyThemeStyle(int rootBgRes, int primaryTextColor, int titleTextColor,
                                 int okTextColor, int buttonBgRes, int checkboxBgRes,
                                 int radioButtonRes) {
        rootLayout.setBackgroundResource(rootBgRes);
        titleText.setTextColor(titleTextColor);
        currentDbText.setTextColor(primaryTextColor);
        avgMinMaxText.setTextColor(primaryTextColor);
        durationText.setTextColor(primaryTextColor);
        dateText.setTextColor(primaryTextColor);
        timeText.setTextColor(primaryTextColor);
        locationText.setTextColor(primaryTextColor);
        graphText.setTextColor(primaryTextColor);
        dateFormatOne.setTextColor(primaryTextColor);
        dateFormatTwo.setTextColor(primaryTextColor);
        dateFormatThree.setTextColor(primaryTextColor);
        timeFormatOne.setTextColor(primaryTextColor);
        timeFormatTwo.setTextColor(primaryTextColor);
        // Cancel and OK share one background drawable. They differ only in text colour: Cancel
        // uses the title colour.
        cancelText.setBackgroundResource(buttonBgRes);
        okText.setBackgroundResource(buttonBgRes);
        cancelText.setTextColor(titleTextColor);
        okText.setTextColor(okTextColor);
        currentDbCheckBox.setBackgroundResource(checkboxBgRes);
        avgMinMaxCheckBox.setBackgroundResource(checkboxBgRes);
        durationCheckBox.setBackgroundResource(checkboxBgRes);
        dateCheckBox.setBackgroundResource(checkboxBgRes);
        timeCheckBox.setBackgroundResource(checkboxBgRes);
        locationCheckBox.setBackgroundResource(checkboxBgRes);
        graphCheckBox.setBackgroundResource(checkboxBgRes);
        // setButtonDrawable replaces the radio indicator itself, not the view background, so the
        // themed selector draws the checked and unchecked circles.
        dateFormatOne.setButtonDrawable(radioButtonRes);
        dateFormatTwo.setButtonDrawable(radioButtonRes);
        dateFormatThree.setButtonDrawable(radioButtonRes);
        timeFormatOne.setButtonDrawable(radioButtonRes);
        timeFormatTwo.setButtonDrawable(radioButtonRes);
    }

    private void applyTheme() {
        // Colours are resolved to values here, so applyThemeStyle receives ready colours while
        // drawables stay as resource ids. The light branch pairs a white background with dark
        // primary text; the dark branch pairs a dark background with white text.
        if (lightTheme) {
            applyThemeStyle(R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.dark),
                    context.getResources().getColor(R.color.dialog_theme_02_context_text),
                    context.getResources().getColor(R.color.record_delete_theme_02_selected),
                    R.drawable.dialog_ripple_effect_border_light,
                    R.drawable.theme_02_checkbox_selector,
                    R.drawable.theme_01_radio_btn_selector);
        } else {
            applyThemeStyle(R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.dialog_theme_04_context_text),
                    context.getResources().getColor(R.color.record_delete_theme_04_selected),
                    R.drawable.dialog_ripple_effect_border_dark,
                    R.drawable.theme_04_checkbox_selector,
                    R.drawable.theme_03_radio_btn_selector);
        }
    }

    @Override
    public void onClick(View view) {
        // Each id maps to one setting or button; a view whose id matches no case is ignored.
        switch (view.getId()) {
            case R.id.ll_current_db:
                // The row toggles by inverting the checkbox's current state and writing the result
                // to both the field and the box, keeping them equal. For example, a checked box
                // yields false, and the box is then unchecked.
                showCurrentDb = !currentDbCheckBox.isChecked();
                currentDbCheckBox.setChecked(showCurrentDb);
                break;
            case R.id.ll_avg_min_max:
                showAvgMinMax = !avgMinMaxCheckBox.isChecked();
                avgMinMaxCheckBox.setChecked(showAvgMinMax);
                break;
            case R.id.ll_duration:
                showDuration = !durationCheckBox.isChecked();
                durationCheckBox.setChecked(showDuration);
                break;
            case R.id.ll_date:
                showDate = !dateCheckBox.isChecked();
                dateCheckBox.setChecked(showDate);
                break;
            case R.id.rb_date_format_one:
                // The guard reads the view's selected flag, not its checked state. When it passes,
                // dateFormat takes this button's index and the other two buttons are unchecked,
                // leaving the tapped button as the only checked one, since a RadioButton checks
                // itself when clicked.
                if (!dateFormatOne.isSelected()) {
                    // Tapping the third button takes the same path: it sets dateFormat to 2 and
                    // unchecks the first and second buttons.
                    dateFormat = 0;
                    dateFormatTwo.setChecked(false);
                    dateFormatThree.setChecked(false);
                }
                break;
            case R.id.rb_date_format_two:
                if (!dateFormatTwo.isSelected()) {
                    dateFormat = 1;
                    dateFormatOne.setChecked(false);
                    dateFormatThree.setChecked(false);
                }
                break;
            case R.id.rb_date_format_three:
                if (!dateFormatThree.isSelected()) {
                    dateFormat = 2;
                    dateFormatOne.setChecked(false);
                    dateFormatTwo.setChecked(false);
                }
                break;
            case R.id.ll_time:
                showTime = !timeCheckBox.isChecked();
                timeCheckBox.setChecked(showTime);
                break;
            // As with the date formats, the other time radio button is cleared here.
            case R.id.rb_time_format_one:
                if (!timeFormatOne.isSelected()) {
                    // These indices use the same 0 and 1 mapping that restoreCheckStates reads
                    // when the dialog opens.
                    timeFormat = 0;
                    timeFormatTwo.setChecked(false);
                }
                break;
            case R.id.rb_time_format_two:
                if (!timeFormatTwo.isSelected()) {
                    timeFormat = 1;
                    timeFormatOne.setChecked(false);
                }
                break;
            case R.id.ll_location:
                showLocation = !locationCheckBox.isChecked();
                locationCheckBox.setChecked(showLocation);
                break;
            case R.id.ll_graph:
                showGraph = !graphCheckBox.isChecked();
                graphCheckBox.setChecked(showGraph);
                break;
            case R.id.tv_cancel:
                // Cancel calls no listener, so the caller keeps its previous settings and the
                // edited fields are discarded with the dialog.
                this.dismiss();
                break;
            case R.id.tv_ok:
                // The values are reported in the same order as the constructor's setting
                // parameters, so a caller can feed them straight back when it opens the dialog
                // again. The dialog is then dismissed, which gives one onConfirm per OK press.
                listener.onConfirm(showCurrentDb, showAvgMinMax, showDuration, showDate, dateFormat,
                        showTime, timeFormat, showLocation, showGraph);
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: setContentView must come before bindViews, or findViewById finds no
        // views, and bindViews must come before initViewsAndListeners, which uses the bound
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_water_mark_show_setting);
        bindViews();
        initViewsAndListeners();
    }


    /**
     * The caller implements this to receive the chosen values. It is not called on Cancel, or when
     * the dialog is dismissed any other way than OK, because only the OK case in onClick invokes
     * it.
     */
    public interface SettingConfirmListener {

        /**
         * 确认按钮被点击
         *
         * @param showCurrentDb 是否显示实时dB
         * @param showAvgMinMax 是否显示平均值/最小值/最大值
         * @param showDuration  是否显示测量时长
         * @param showDate      是否显示日期
         * @param dateFormat    日期格式（0、1、2）
         * @param showTime      是否显示时间
         * @param timeFormat    时间格式（0、1）
         * @param showLocation  是否显示位置信息
         * @param showGraph     是否显示分贝图
         */
        void onConfirm(boolean showCurrentDb, boolean showAvgMinMax, boolean showDuration,
                       boolean showDate, int dateFormat, boolean showTime, int timeFormat,
                       boolean showLocation, boolean showGraph);
    }
}
