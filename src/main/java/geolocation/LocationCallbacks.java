/*
 * Holds the static set of callbacks that LocationState reports to, with each callback kept at most
 * once.
 */
package geolocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationCallbacks {
    // Reports may come from a background thread while the UI registers or unregisters.
    private static final List<LocationCallback> callbacks = new CopyOnWriteArrayList<>();

    public static void register(LocationCallback callback) {
        // Duplicates are ignored, so a callback registered twice still gets each report once, and
        // a single unregister removes it.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static void unregister(LocationCallback callback) {
        callbacks.remove(callback);
    }

    public static List<LocationCallback> getCallbacks() {
        // Returns the live list; iterating it walks a snapshot.
        return callbacks;
    }
}
