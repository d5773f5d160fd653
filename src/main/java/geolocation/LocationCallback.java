/*
 * Subclasses must implement every event except onAddressText, which does nothing by default. Each
 * method answers one LocationState method; e.g. LocationState.onTimeout calls onLocationFailed.
 */
package geolocation;

/**
 * Receives what common.LocationState reports while registered in LocationCallbacks. Calls arrive
 * on the thread that reported them.
 */
public abstract class LocationCallback {
    public abstract void onLocationStart();

    /**
     * Gets the LocationData that was passed to LocationState.setLocationData.
     */
    public abstract void onLocationResult(LocationResult result);

    public abstract void onLocationFailed();

    public abstract void onLocationStopped();

    /**
     * A place name found without a geocoded address.
     */
    public void onAddressText(String text) {
    }

    /**
     * Whether location permission is held.
     */
    public abstract void onPermissionStateChanged(boolean granted);

    /**
     * Whether a location provider is on.
     */
    public abstract void onServiceStateChanged(boolean enabled);
}
