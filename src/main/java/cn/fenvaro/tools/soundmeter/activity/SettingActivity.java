/*
 * Binds each setting control to its SharedPreferences key: switches and the format radio group
 * write on every change, and the seek bar writes the warning threshold while showing it in dB.
 * Each control is first set from the stored value, with the same default its readers fall back to,
 * before its listener is attached. The "isLight" theme is applied to every TextView under the
 * root, and the back, remove-ads and privacy entries close or open screens.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import fenvaro.app.tools.soundmeter.noisedetector.R;


import utils.ActivityHelper;

/**
 * The preferences the app reads, each written as soon as it is changed, with the defaults their
 * readers use.
 */
public class SettingActivity extends BaseActivity {
    /** Index into RecordFileUtil's extensions: 0 ".mp3", 1 ".amr". */
    private static final String FORMAT_KEY = "recordFormat";
    private TextView thresholdText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        applyTheme(preferences.getBoolean("isLight", true));
        // Defaults: screen-on and warning start enabled, media and viewing records after saving
        // start disabled.
        bindSwitch(R.id.setting_sw_screen_on, "isScreenOn", true);
        bindSwitch(R.id.setting_sw_warning, "isEnableWarning", true);
        bindSwitch(R.id.setting_sw_media, "isMedia", false);
        bindSwitch(R.id.setting_sw_view_records, "isViewRecordsAfterSaving", false);
        bindThreshold();
        RadioGroup formatGroup = findViewById(R.id.setting_rg_format);
        // Only a stored 1 selects AMR; 0 or any other value shows MP3.
        formatGroup.check(preferences.getInt(FORMAT_KEY, 0) == 1 ? R.id.setting_rb_amr : R.id.setting_rb_mp3);
        formatGroup.setOnCheckedChangeListener((group, checkedId) -> preferences.edit()
                .putInt(FORMAT_KEY, checkedId == R.id.setting_rb_amr ? 1 : 0).apply());
        findViewById(R.id.setting_iv_back).setOnClickListener(this);
        findViewById(R.id.setting_tv_remove_ads).setOnClickListener(this);
        findViewById(R.id.setting_tv_privacy).setOnClickListener(this);
    }

    /**
     * The switch is set before the listener is attached, so restoring the stored state writes
     * nothing back.
     */
    private void bindSwitch(int id, String key, boolean defaultValue) {
        SwitchCompat switchView = findViewById(id);
        switchView.setChecked(preferences.getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener((button, checked) -> preferences.edit().putBoolean(key, checked).apply());
    }

    // "vibrate" is the warning threshold in dB, stored as a float.
    private void bindThreshold() {
        thresholdText = findViewById(R.id.setting_tv_threshold);
        SeekBar seekBar = findViewById(R.id.setting_sb_threshold);
        // Stored as a float but shown as a whole number; the cast drops the fraction, so 85.7
        // shows as 85.
        int threshold = (int) preferences.getFloat("vibrate", 90);
        // setProgress runs before the listener exists, so opening the screen does not rewrite the
        // stored value.
        seekBar.setProgress(threshold);
        showThreshold(threshold);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Written on every change, whether from a drag or not; a progress of 72 is stored
                // as 72.0.
                preferences.edit().putFloat("vibrate", progress).apply();
                showThreshold(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void showThreshold(int threshold) {
        thresholdText.setText(threshold + " " + getString(R.string.db));
    }

    private void applyTheme(boolean isLight) {
        ViewGroup root = findViewById(R.id.setting_ll_root);
        int textColor = applyWindowTheme(isLight, root);
        setTextColor(root, textColor);
        ((ImageView) findViewById(R.id.setting_iv_back)).setColorFilter(textColor);
    }

    // Every label, switch and radio button is a TextView.
    private void setTextColor(ViewGroup group, int color) {
        // Walks the whole tree depth-first; views that are neither TextView nor ViewGroup, such as
        // the back arrow, are skipped, which is why that icon is tinted separately.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ViewGroup) {
                setTextColor((ViewGroup) child, color);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_iv_back:
                finish();
                break;
            case R.id.setting_tv_remove_ads:
                startActivity(new Intent(this, RemoveAdsActivity.class));
                break;
            case R.id.setting_tv_privacy:
                startActivity(new Intent(this, MainlandPrivacyActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.onActivityResumed(this);
    }
}
