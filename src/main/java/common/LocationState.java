/*
 * Each method passes one session event to a single LocationCallback method: onTimeout goes to
 * onLocationFailed, setCityName to onAddressText, and the rest to the callback of the same
 * meaning. The loops walk a CopyOnWriteArrayList snapshot, so a callback that registers or
 * unregisters during a report does not change who gets that report; with none registered, nothing
 * happens.
 */
package common;

import geolocation.LocationCallback;
import geolocation.LocationCallbacks;

/**
 * Tells every registered LocationCallback what the locating session reports, on the caller's
 * thread.
 */
public class LocationState {

    public static void setPermissionGranted(boolean granted) {
        for (LocationCallback callback : LocationCallbacks.getCallbacks()) {
            callback.onPermissionStateChanged(granted);
        }
    }

    public static void setLocationEnabled(boolean enabled) {
        for (LocationCallback callback : LocationCallbacks.getCallbacks()) {
            callback.onServiceStateChanged(enabled);
        }
    }

    public static void onLocating() {
        for (LocationCallback callback : LocationCallbacks.getCallbacks()) {
            callback.onLocationStart();
        }
    }

    public static void onTimeout() {
        for (LocationCallback callback : LocationCallbacks.getCallbacks()) {
            callback.onLocationFailed();
        }
    }

    public static void onStopped() {
        for (LocationCallback callback : LocationCallbacks.getCallbacks()) {
            callback.onLocationStopped();
        }
    }

    /**
     * Every callback gets the same LocationData instance, so a change one of them makes through
     * its setters is seen by the others.
     */
    public static void setLocationData(LocationData data) {
        for (LocationCallback callback : LocationCallbacks.getCallbacks()) {
            callback.onLocationResult(data);
        }
    }

    public static void setCityName(String cityName) {
        for (LocationCallback callback : LocationCallbacks.getCallbacks()) {
            callback.onAddressText(cityName);
        }
    }
}
