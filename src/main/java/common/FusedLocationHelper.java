/*
 * Wraps the fused location client in static calls and keeps no state of its own. isAvailable
 * decides whether this path can be used, requestLocationUpdates starts updates for a client and
 * callback that the caller holds, and removeLocationUpdates stops them. The caller must therefore
 * keep the client and callback and pass the same pair to stop that it passed to start.
 */
package common;

import android.content.Context;
import android.os.Looper;


import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

import java.lang.ref.WeakReference;

/**
 * The fused provider half of a locating session; used only where Google Play services are present.
 */
public class FusedLocationHelper {

    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Updates arrive on the main looper, once a second at high accuracy.
     */
    public static void requestLocationUpdates(WeakReference<Context> contextWeakReference,
                                              FusedLocationProviderClient client,
                                              LocationCallback callback) {
        Context context = contextWeakReference.get();
        // Without location permission no request is made, and the caller gets neither updates nor
        // an error.
        if (!LegacyLocationHelper.hasLocationPermission(context)) {
            return;
        }
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build();
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    /**
     * Does nothing before the first request, while client or callback is still null.
     */
    public static void removeLocationUpdates(FusedLocationProviderClient client, LocationCallback callback) {
        if (client != null && callback != null) {
            client.removeLocationUpdates(callback);
        }
    }
}
