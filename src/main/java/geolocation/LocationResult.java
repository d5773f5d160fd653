/*
 * Exposes only the geocoded address, which stays null until LocationData.setAddress has run.
 */
package geolocation;

import android.location.Address;

/**
 * What a located fix hands to LocationCallback.onLocationResult; common.LocationData carries it.
 */
public interface LocationResult {
    Address getAddress();
}
