/*
 * Registers one LocationListener with the LocationManager for each enabled GPS or network provider
 * once location permission is held, and unregisters it again. Both requestLocationUpdates and
 * removeLocationUpdates must get the same listener, since removeUpdates drops that listener from
 * every provider at once.
 */
package common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * The LocationManager half of a locating session.
 */
public class LegacyLocationHelper {

    /** Fine or coarse location is granted. */
    static boolean hasLocationPermission(Context context) {
        // Either grant is enough, and the two are checked separately because the user may grant
        // only coarse location.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Listens on each of the GPS and network providers that is on, delivering on the main looper.
     */
    public static void requestLocationUpdates(WeakReference<Context> contextWeakReference,
                                              LocationManager locationManager,
                                              LocationListener listener) {
        Context context = contextWeakReference.get();
        // Without permission it returns quietly, so no provider is registered and the caller gets
        // no error.
        if (!hasLocationPermission(context)) {
            return;
        }
        // A disabled provider is skipped; if both are off, nothing is registered.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // At most one update per 1000 ms with no minimum distance, so fixes keep coming
                // while the device is still; both providers may call the same listener.
                locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Does nothing before the first request, while manager or listener is still null.
     */
    public static void removeLocationUpdates(LocationManager locationManager, LocationListener listener) {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
