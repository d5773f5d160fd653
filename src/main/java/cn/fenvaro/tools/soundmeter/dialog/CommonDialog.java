/*
 * Holds the dialog's strings and listener until the first show, when onCreate inflates the layout,
 * fills in the texts and themes them through DialogTheme. A click on either button dismisses the
 * dialog before calling the listener.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * A title, a message and Cancel/OK buttons; each button closes the dialog and then tells the
 * listener.
 */
public class CommonDialog extends AlertDialog implements View.OnClickListener {
    private final boolean lightTheme;
    private final String title;
    private final String message;
    private final String positiveText;
    /**
     * Called without a null check, so it must be non-null. Closing by back or by an outside touch
     * reaches neither of its methods.
     */
    private final OnDialogClickListener listener;

    /**
     * cancelable: whether back and a touch outside close the dialog without either button.
     */
    public CommonDialog(Context context, boolean lightTheme, boolean cancelable, String title,
                        String message, String positiveText, OnDialogClickListener listener) {
        super(context);
        this.lightTheme = lightTheme;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.listener = listener;
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Texts are set here rather than in the constructor because the views exist only once the
        // layout is inflated.
        setContentView(R.layout.dialog_common);
        TextView titleText = findViewById(R.id.tv_title);
        TextView messageText = findViewById(R.id.tv_message);
        TextView cancelText = findViewById(R.id.tv_cancel);
        TextView okText = findViewById(R.id.tv_ok);
        titleText.setText(title);
        messageText.setText(message);
        okText.setText(positiveText);
        // Cancel goes in as the only extra button, so it takes the plain button colour and OK
        // takes the accent.
        DialogTheme.apply(this, lightTheme, new TextView[]{titleText, messageText}, okText, cancelText);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dismissing first leaves the listener free to open another dialog; any view other than OK
        // counts as Cancel.
        dismiss();
        if (view.getId() == R.id.tv_ok) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }

    public interface OnDialogClickListener {
        void onConfirm();

        void onCancel();
    }
}
