/*
 * Holds one fix, plus the address and city that the setters fill in later; LocationResult exposes
 * only the address.
 */
package common;

import android.location.Address;
import android.location.Location;

import geolocation.LocationResult;

/**
 * A fix with its geocoded address and city name.
 */
public class LocationData implements LocationResult {
    /**
     * Fixed at construction; the setters change only address and city.
     */
    private final Location location;
    private Address address;
    private String city;

    public LocationData(Location location) {
        this.location = location;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public Address getAddress() {
        return address;
    }
}
