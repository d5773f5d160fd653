package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import cn.fenvaro.tools.soundmeter.location.LocationHelper;
import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * Tells why locating cannot start; OK opens the settings page that mends it: mode 1 (permission
 * refused for good) the app's settings, mode 2 (location off) the location settings.
 */
public class LocationPermissionDialog extends AlertDialog implements View.OnClickListener {
    private final boolean lightTheme;
    private final int mode;

    public LocationPermissionDialog(WeakReference<Context> context, boolean lightTheme, int mode) {
        super(context.get());
        this.lightTheme = lightTheme;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        TextView titleText = findViewById(R.id.tv_title);
        TextView messageText = findViewById(R.id.tv_message);
        TextView cancelText = findViewById(R.id.tv_cancel);
        TextView okText = findViewById(R.id.tv_ok);
        messageText.setText(mode == 1 ? R.string.dialog_location_permission_refused : R.string.dialog_location_off);
        DialogTheme.apply(this, lightTheme, new TextView[]{titleText, messageText}, okText, cancelText);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (view.getId() == R.id.tv_ok) {
            if (mode == 1) {
                LocationHelper.openAppSettings(getContext());
            } else {
                LocationHelper.openLocationSettings(getContext());
            }
        }
    }
}
