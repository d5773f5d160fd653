/*
 * Shows an editable location field, prefilled with the given text when the dialog is first shown,
 * with Relocate, Cancel and OK buttons themed by DialogTheme. Every button dismisses the dialog
 * first and then calls exactly one OnLocationListener method, so the listener is free to open
 * another dialog or start locating.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * Edits the watermark's location text; OK hands back the edited text (the caller keeps the old
 * one when it is empty), Relocate asks for a new fix, Cancel changes nothing.
 */
public class LocationDialog extends AlertDialog implements View.OnClickListener {
    private final boolean lightTheme;
    private final String text;
    private final OnLocationListener listener;
    private EditText locationEdit;

    public LocationDialog(Context context, Activity activity, boolean lightTheme, String text,
                          OnLocationListener listener) {
        super(context);
        // Records the activity as owner, separately from the context the dialog is built from.
        setOwnerActivity(activity);
        this.lightTheme = lightTheme;
        this.text = text;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location);
        // AlertDialog barred the keyboard for its own content, which had no text field.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView titleText = findViewById(R.id.tv_title);
        locationEdit = findViewById(R.id.et_input);
        TextView relocateText = findViewById(R.id.tv_relocate);
        TextView cancelText = findViewById(R.id.tv_cancel);
        TextView okText = findViewById(R.id.tv_ok);
        // Prefilled once; the user edits in place, and the text is read back only when OK is
        // pressed.
        locationEdit.setText(text);
        // Title and field take the text colour; Relocate and Cancel get the plain button colour
        // and OK the accent.
        DialogTheme.apply(this, lightTheme, new TextView[]{titleText, locationEdit}, okText,
                relocateText, cancelText);
        relocateText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (view.getId() == R.id.tv_ok) {
            // The text goes back as typed, untrimmed and possibly empty.
            listener.onLocationEdited(locationEdit.getText().toString());
        } else if (view.getId() == R.id.tv_relocate) {
            listener.onRelocate();
        } else {
            // Any view other than OK or Relocate, in practice Cancel, ends here.
            listener.onCancel();
        }
    }

    public interface OnLocationListener {
        void onLocationEdited(String text);

        void onRelocate();

        void onCancel();
    }
}
