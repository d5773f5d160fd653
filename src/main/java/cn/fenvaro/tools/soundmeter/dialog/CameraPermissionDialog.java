package cn.fenvaro.tools.soundmeter.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * Explains which of the camera and microphone permissions the camera screen lacks; OK requests
 * just those with request code 103, whose result the activity handles.
 */
public class CameraPermissionDialog extends AlertDialog implements View.OnClickListener {
    private final Activity activity;
    private final boolean lightTheme;
    private final boolean hasCamera;
    private final boolean hasAudio;

    public CameraPermissionDialog(Context context, Activity activity, boolean lightTheme,
                                  boolean hasCamera, boolean hasAudio) {
        super(context);
        this.activity = activity;
        this.lightTheme = lightTheme;
        this.hasCamera = hasCamera;
        this.hasAudio = hasAudio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        TextView titleText = findViewById(R.id.tv_title);
        TextView messageText = findViewById(R.id.tv_message);
        TextView cancelText = findViewById(R.id.tv_cancel);
        TextView okText = findViewById(R.id.tv_ok);
        if (!hasCamera && !hasAudio) {
            messageText.setText(R.string.dialog_camera_permission_both);
        } else if (!hasCamera) {
            messageText.setText(R.string.dialog_camera_permission_camera);
        } else {
            messageText.setText(R.string.dialog_camera_permission_audio);
        }
        DialogTheme.apply(this, lightTheme, new TextView[]{titleText, messageText}, okText, cancelText);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (view.getId() == R.id.tv_ok) {
            List<String> permissions = new ArrayList<>();
            if (!hasCamera) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (!hasAudio) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 103);
        }
    }
}
