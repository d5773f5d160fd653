/*
 * Builds a loading dialog only through the static show method, which sets its cancel rules, shows
 * it and returns it for the caller to dismiss. onCreate then inflates the layout and applies the
 * light or dark background and text colour.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * A spinner with a message, shown while work goes on; the caller dismisses it.
 */
public class DialogLoading extends AlertDialog {
    private final boolean lightTheme;
    private final String message;

    /**
     * Private, so show is the only way to get one.
     */
    private DialogLoading(Context context, boolean lightTheme, String message) {
        super(context);
        this.lightTheme = lightTheme;
        this.message = message;
    }

    /**
     * Shows a new loading dialog over the activity and returns it.
     */
    public static DialogLoading show(WeakReference<Activity> activity, boolean lightTheme, String message,
                                     boolean cancelable, boolean canceledOnTouchOutside) {
        // The activity is read from the reference once, at show time.
        DialogLoading dialog = new DialogLoading(activity.get(), lightTheme, message);
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so it goes first.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        // Uses the same background drawables as DialogTheme but keeps the window's default width.
        getWindow().setBackgroundDrawableResource(lightTheme ? R.drawable.dialog_warning_method_white_bg
                : R.drawable.dialog_warning_method_dark_bg);
        TextView messageText = findViewById(R.id.tv_message);
        messageText.setText(message);
        // Dark text on the light background, white on the dark.
        messageText.setTextColor(getContext().getResources().getColor(lightTheme ? R.color.dark : R.color.white));
    }
}
