/*
 * Shows one mark in an AlertDialog with its own layout. The constructor only stores the values,
 * onCreate fills and themes the views, and every button closes the dialog before any listener
 * call. The entered title goes back as a plain string through OnMarkListener, and Cancel calls
 * nothing.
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
import utils.TimeUtils;

/**
 * Shows a mark's time and level with its title to edit; OK saves the title, Delete (shown only
 * when editing a listed mark) asks the listener to delete it.
 */
public class MarkDialog extends AlertDialog implements View.OnClickListener {
    private final boolean lightTheme;
    private final int seconds;
    private final int db;
    private final String title;
    private final boolean isEdit;
    private final OnMarkListener listener;
    private EditText titleEdit;

    /**
     * context gives the dialog its window and resources; activity only becomes the owner activity.
     */
    public MarkDialog(Context context, Activity activity, boolean lightTheme, int seconds, int db,
                      String title, boolean isEdit, OnMarkListener listener) {
        super(context);
        setOwnerActivity(activity);
        this.lightTheme = lightTheme;
        this.seconds = seconds;
        this.db = db;
        this.title = title;
        this.isEdit = isEdit;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mark);
        // AlertDialog barred the keyboard for its own content, which had no text field.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView titleText = findViewById(R.id.tv_title);
        TextView timeText = findViewById(R.id.tv_mark_time);
        TextView dbText = findViewById(R.id.tv_mark_db);
        titleEdit = findViewById(R.id.et_input);
        TextView cancelText = findViewById(R.id.tv_cancel);
        TextView deleteText = findViewById(R.id.tv_delete);
        TextView okText = findViewById(R.id.tv_ok);
        // seconds is turned into milliseconds for TimeUtils.formatTime, and the long literal keeps
        // the product in long arithmetic; for example, 90 becomes 90000 ms.
        timeText.setText(TimeUtils.formatTime(seconds * 1000L));
        dbText.setText(db + " " + getContext().getString(R.string.db));
        titleEdit.setText(title);
        // For a new mark, Delete is GONE rather than INVISIBLE, so it takes no room in the button
        // row.
        deleteText.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        DialogTheme.apply(this, lightTheme, new TextView[]{titleText, timeText, dbText, titleEdit},
                okText, cancelText, deleteText);
        cancelText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog closes for all three buttons; only OK and Delete go on to the listener, so
        // Cancel needs no branch of its own.
        dismiss();
        if (view.getId() == R.id.tv_ok) {
            listener.onSave(titleEdit.getText().toString());
        } else if (view.getId() == R.id.tv_delete) {
            listener.onDelete();
        }
    }

    /**
     * These are the callbacks for the two choices that change a mark; onSave gets the field's text
     * exactly as entered, which may be empty.
     */
    public interface OnMarkListener {
        void onDelete();

        void onSave(String info);
    }
}
