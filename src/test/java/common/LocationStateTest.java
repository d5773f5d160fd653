/*
 * Checks that LocationState's static report methods are passed on to the callbacks registered with
 * LocationCallbacks. reportASession sends each kind of report once, and the callback logs every
 * call as a string in one list. Order and count are then compared in a single assertion. A
 * callback registered twice is called once per report, and after it is unregistered a second
 * session adds nothing.
 */
package common;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import geolocation.LocationCallback;
import geolocation.LocationCallbacks;
import geolocation.LocationResult;

@RunWith(RobolectricTestRunner.class)
public class LocationStateTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Each method appends a tag, plus its argument where there is one, so the list records order
     * as well as content.
     */
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationStart() {
            calls.add("start");
        }

        @Override
        public void onLocationResult(LocationResult result) {
            calls.add("result " + result.getAddress().getLocality());
        }

        @Override
        public void onLocationFailed() {
            calls.add("failed");
        }

        @Override
        public void onLocationStopped() {
            calls.add("stopped");
        }

        @Override
        public void onAddressText(String text) {
            calls.add("text " + text);
        }

        @Override
        public void onPermissionStateChanged(boolean granted) {
            calls.add("permission " + granted);
        }

        @Override
        public void onServiceStateChanged(boolean enabled) {
            calls.add("enabled " + enabled);
        }
    };

    private static void reportASession(LocationData data) {
        LocationState.setPermissionGranted(true);
        LocationState.setLocationEnabled(false);
        LocationState.onLocating();
        LocationState.setLocationData(data);
        LocationState.setCityName("Vaise");
        // A timeout reaches callbacks as onLocationFailed, logged as "failed".
        LocationState.onTimeout();
        LocationState.onStopped();
    }

    @Test
    public void eachReportReachesEveryRegisteredCallbackOnce() {
        Address address = new Address(Locale.US);
        address.setLocality("Lyon");
        LocationData data = new LocationData(new Location("gps"));
        data.setAddress(address);
        LocationCallbacks.register(callback);
        // Registering the same callback again adds no second delivery, as the asserted list shows.
        LocationCallbacks.register(callback);
        reportASession(data);
        LocationCallbacks.unregister(callback);
        reportASession(data);
        // Seven entries, all from the first session; the second session ran after unregister.
        assertEquals(Arrays.asList("permission true", "enabled false", "start", "result Lyon",
                "text Vaise", "failed", "stopped"), calls);
    }
}
