/*
 * Gives this package's dialogs one look through a single static call, made in their onCreate after
 * the content view is set.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import fenvaro.app.tools.soundmeter.noisedetector.R;
import utils.DisplayUtils;

/**
 * The light and dark look shared by this package's dialogs, after WaterMarkShowSettingDialog.
 */
final class DialogTheme {

    /**
     * Holds only the static helper, so it is never instantiated.
     */
    private DialogTheme() {
    }

    /**
     * Puts the themed background on the window at 86% of the screen width; texts take the primary
     * colour, buttons the ripple background and the title colour, and ok the accent colour.
     */
    static void apply(Dialog dialog, boolean light, TextView[] texts, TextView ok, TextView... buttons) {
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(light ? R.drawable.dialog_warning_method_white_bg
                : R.drawable.dialog_warning_method_dark_bg);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The width is truncated to whole pixels: a 1080-pixel screen gives 928.8, set as 928.
        layoutParams.width = (int) (DisplayUtils.getScreenWidth(dialog.getContext()) * 0.86);
        window.setAttributes(layoutParams);
        Resources res = dialog.getContext().getResources();
        int buttonBg = light ? R.drawable.dialog_ripple_effect_border_light : R.drawable.dialog_ripple_effect_border_dark;
        // The texts, whether labels or an edit field, take dark or white.
        for (TextView text : texts) {
            text.setTextColor(res.getColor(light ? R.color.dark : R.color.white));
        }
        for (TextView button : buttons) {
            button.setBackgroundResource(buttonBg);
            button.setTextColor(res.getColor(light ? R.color.dialog_theme_02_context_text
                    : R.color.dialog_theme_04_context_text));
        }
        // ok is themed after the loop, so even if it were also passed among buttons it would end
        // with the accent colour.
        ok.setBackgroundResource(buttonBg);
        ok.setTextColor(res.getColor(light ? R.color.record_delete_theme_02_selected
                : R.color.record_delete_theme_04_selected));
    }
}
