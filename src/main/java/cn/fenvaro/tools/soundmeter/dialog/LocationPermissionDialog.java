/*
 * Builds a CommonDialog whose message and OK action both follow the mode: the constructor picks
 * the refused-permission or location-off text, and the confirm listener opens the matching
 * settings page, while cancel does nothing.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;

import java.lang.ref.WeakReference;

import cn.fenvaro.tools.soundmeter.location.LocationHelper;
import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * Tells why locating cannot start; OK opens the settings page that mends it: mode 1 (permission
 * refused for good) the app's settings, mode 2 (location off) the location settings.
 */
public class LocationPermissionDialog extends CommonDialog {

    public LocationPermissionDialog(WeakReference<Context> context, boolean lightTheme, int mode) {
        // Every string is read through context.get() while the dialog is built, so the context
        // must still be reachable at construction; any mode other than 1 takes the location-off
        // text and action.
        super(context.get(), lightTheme, true, context.get().getString(R.string.hint),
                context.get().getString(mode == 1 ? R.string.dialog_location_permission_refused
                        : R.string.dialog_location_off),
                context.get().getString(R.string.ok), new OnDialogClickListener() {
                    @Override
                    public void onConfirm() {
                        if (mode == 1) {
                            LocationHelper.openAppSettings(context.get());
                        } else {
                            LocationHelper.openLocationSettings(context.get());
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
