/*
 * Builds a cancelable hint dialog whose message names the missing permissions; its OK button asks
 * the system for exactly those permissions through ActivityCompat, and Cancel does nothing.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * Explains which of the camera and microphone permissions the camera screen lacks; OK requests
 * just those with request code 103, whose result the activity handles.
 */
public class CameraPermissionDialog extends CommonDialog {

    public CameraPermissionDialog(Context context, Activity activity, boolean lightTheme,
                                  boolean hasCamera, boolean hasAudio) {
        // The message is chosen in order: both missing, then camera missing, otherwise audio; with
        // hasCamera true and hasAudio false it names the microphone.
        super(context, lightTheme, true, context.getString(R.string.hint),
                context.getString(!hasCamera && !hasAudio ? R.string.dialog_camera_permission_both
                        : !hasCamera ? R.string.dialog_camera_permission_camera
                        : R.string.dialog_camera_permission_audio),
                context.getString(R.string.ok), new OnDialogClickListener() {
                    @Override
                    public void onConfirm() {
                        // Built at click time from the same two flags, so hasCamera false and
                        // hasAudio true requests CAMERA alone.
                        List<String> permissions = new ArrayList<>();
                        if (!hasCamera) {
                            permissions.add(Manifest.permission.CAMERA);
                        }
                        if (!hasAudio) {
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                        }
                        // The activity argument, not the context, receives the permission result
                        // callback.
                        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 103);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
