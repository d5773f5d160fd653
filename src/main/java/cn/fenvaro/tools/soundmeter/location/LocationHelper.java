/*
 * Runs a one-shot device location lookup and publishes the outcome to LocationState. A start
 * method checks permission, then whether GPS or network location is enabled, then connectivity.
 * Only after those checks pass does it clear earlier listeners, arm the timeout timers and
 * register LocationManager and fused-provider listeners side by side. The first fix is
 * reverse-geocoded on a background executor, with an HTTP city lookup as fallback, and then both
 * providers are unregistered. If no fix arrives, the timers report a timeout and remove the
 * listeners; static helpers open system settings, request the permission and handle its result.
 */
package cn.fenvaro.tools.soundmeter.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import cn.fenvaro.tools.soundmeter.dialog.LocationPermissionDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import common.AppExecutors;
import common.FusedLocationHelper;
import common.LegacyLocationHelper;
import common.LocationData;
import common.LocationState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * One shared instance, obtained through getInstance, holds the listener and timer state of the
 * current locating session; the static members work without it.
 */
public class LocationHelper {

    /**
     * Cleared at the start of both locating entry points; nothing in this class sets it back to
     * true.
     */
    public static boolean permissionChecked;
    private static LocationHelper instance;
    /**
     * Manager and listener of the latest legacy request, kept so stopLocationUpdates and
     * onLocationTimeout can unregister exactly that listener; each new request replaces them.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Client and callback of the latest fused request; they are replaced only when the fused
     * provider reports available, otherwise they keep their previous values (null before any fused
     * request).
     */
    private FusedLocationProviderClient fusedClient;
    private LocationCallback fusedCallback;

    /**
     * Created lazily on the main looper, so runnables posted from background executor threads run
     * on the UI thread.
     */
    private Handler mainHandler;
    private static int deniedCount = 0;
    private long timeoutSeconds = 12;
    private boolean locationReceived = false;
    /**
     * locationReceived marks that a fix arrived this session; timeoutReached lets the timeout
     * notice fire at most once per session.
     */
    private boolean timeoutReached = false;
    // Handlers for timeout logic
    final Handler handler = new Handler();
    /**
     * Both runnables call onLocationTimeout but are separate objects, so removeCallbacks can
     * cancel each one on its own.
     */
    Runnable timeoutRunnable = this::onLocationTimeout;
    Runnable fallbackRunnable = this::onLocationTimeout;
    /**
     * Third timeout path: it finishes after 18,050 ms and ticks every second with no tick work;
     * stopLocationUpdates is the only place that cancels it.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(18050, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            onLocationTimeout();
        }
    };

    /**
     * Arms three timeout paths: the handler runnable at 18 s, the countdown at 18.05 s and the
     * fallback at 20 s. The handler was built without an explicit looper, so it posts to the
     * looper of the thread that created the singleton. With no fix, the 18 s run sends onTimeout
     * and onStopped, while the later two send only onStopped because timeoutReached is already
     * true.
     */
    private void startTimeoutTimers() {
        timeoutReached = false;
        countDownTimer.start();
        // First: deliver timeout result
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 18 * 1000);
        // Second: safety net (fallback) after slightly longer period
        handler.removeCallbacks(fallbackRunnable);
        handler.postDelayed(fallbackRunnable, 20 * 1000);
    }

    /**
     * Builds the published LocationData from a fix and a non-null address; both callers check the
     * address first. The city takes the locality and is then overwritten by the sub-locality when
     * that is non-empty, so an address with both ends up with the sub-locality, and with neither
     * setCity is never called.
     */
    public static LocationData createLocationData(Location location, Address address) {
        LocationData data = new LocationData(location);
        data.setAddress(address);
        if (!TextUtils.isEmpty(address.getLocality())) {
            data.setCity(address.getLocality());
        }
        if (!TextUtils.isEmpty(address.getSubLocality())) {
            data.setCity(address.getSubLocality());
        }
        return data;
    }

    /**
     * Blocking lookup that returns the single requested match, or null. Null comes back when the
     * context or location is null, no match exists, or the geocoder throws IOException (e.g. no
     * backend or network) or IllegalArgumentException (coordinates out of range). Because it
     * blocks, both listeners call it from the background executor.
     */
    public static Address reverseGeocode(Context context, Location location) {
        Address address = null;
        if (location != null && context != null) {
            List<Address> addresses = null;
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException | IllegalArgumentException ignored) {
            }
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        }
        return address;
    }

    /**
     * The package URI selects this app's details page, and FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context such as the application context start it.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * The first caller creates the instance, and with it the timeout handler bound to that
     * caller's looper.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * True only when an active network exists and reports both connected and the CONNECTED state;
     * a missing service or any other exception is printed and counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when either the GPS or the network provider is enabled; a null LocationManager counts
     * as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (manager != null) {
            boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gpsEnabled || networkEnabled;
        }

        return false;
    }


    /**
     * If the referenced context has been collected, the resulting exception is caught and printed
     * and no toast appears; callers run it on the main-thread executor because a toast needs a
     * looper thread.
     */
    private static void showNetworkUnavailableToast(WeakReference<Context> contextWeakReference) {
        try {
            Toast.makeText(contextWeakReference.get(), contextWeakReference.get().getString(R.string.co_network_not_available), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showNetworkUnavailableToastAlt(WeakReference<Context> contextWeakReference) {
        try {
            Toast.makeText(contextWeakReference.get(), contextWeakReference.get().getString(R.string.co_network_not_available), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Open system location settings
    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Request location updates using FusedLocationProvider
    private void requestFusedLocationUpdates(WeakReference<Context> contextWeakReference) {
        // Skipped when FusedLocationHelper reports the fused provider unavailable, leaving the
        // legacy request started just before as the only source.
        if (FusedLocationHelper.isAvailable(contextWeakReference.get())) {
            fusedClient = LocationServices.getFusedLocationProviderClient(contextWeakReference.get());

            fusedCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Set on the callback thread before the background work starts, so a timeout
                    // firing while geocoding runs does not report onTimeout.
                    locationReceived = true;

                    // Of a batch of locations, only the most recent is used.
                    Location location = locationResult.getLastLocation();

                    // Geocoding blocks, so it runs on the background executor; without an address
                    // the city is fetched over HTTP instead. Updates stop after this first result
                    // either way, which also removes the legacy listener and cancels the
                    // countdown.
                    AppExecutors.getInstance().backgroundExecutor().execute(() -> {
                        Address address = reverseGeocode(contextWeakReference.get(), location);
                        if (address != null) {
                            LocationState.setLocationData(createLocationData(location, address));
                        } else {
                            fetchCityFromNetwork(location.getLatitude(), location.getLongitude());
                        }
                        stopLocationUpdates();
                    });
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    super.onLocationAvailability(locationAvailability);
                }
            };

            FusedLocationHelper.requestLocationUpdates(contextWeakReference, fusedClient, fusedCallback);
        }
    }

    // Request location updates using LocationManager
    private void requestLegacyLocationUpdates(WeakReference<Context> contextWeakReference) {
        // Legacy counterpart of the fused callback; here locationReceived is set inside the
        // background task rather than on the callback thread.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                AppExecutors.getInstance().backgroundExecutor().execute(() -> {
                    locationReceived = true;
                    Address address = reverseGeocode(contextWeakReference.get(), location);
                    if (address != null) {
                        LocationState.setLocationData(createLocationData(location, address));
                    } else {
                        fetchCityFromNetwork(location.getLatitude(), location.getLongitude());
                    }
                    // Unlike the fused path, teardown is posted to the main looper and delayed by
                    // one second instead of running on the executor thread.
                    getMainHandler().postDelayed(LocationHelper.this::stopLocationUpdates, 1000);
                });
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // The context must still be alive here; the manager is kept so the same listener can be
        // removed later.
        locationManager = (LocationManager) contextWeakReference.get().getSystemService(Context.LOCATION_SERVICE);

        LegacyLocationHelper.requestLocationUpdates(contextWeakReference, locationManager, locationListener);
    }

    // Stop listening for updates
    public void stopLocationUpdates() {
        // Cancels the countdown and unregisters the latest listener of each provider; both start
        // methods call this before registering new listeners, so a previous session's listeners
        // are not left registered.
        countDownTimer.cancel();
        LegacyLocationHelper.removeLocationUpdates(locationManager, locationListener);
        FusedLocationHelper.removeLocationUpdates(fusedClient, fusedCallback);
    }

    /**
     * Either fine or coarse location is enough to allow locating.
     */
    public boolean hasLocationPermission(Context context) {
        boolean fineLocationGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fineLocationGranted || coarseLocationGranted;
    }

    public boolean isLocationProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Handles the reply to requestLocationPermission, whose code 32 is checked here.
     * grantResults[0] is the fine-location result, so for {DENIED, GRANTED} deniedCount becomes 1,
     * yet coarse passes hasLocationPermission and locating starts with true returned. With no
     * permission, one rationale check drives both the mode-1 dialog and the return value: it
     * returns true only when a rationale would still be shown. Locating gets the application
     * context, not the Activity.
     */
    public boolean handlePermissionResult(WeakReference<Activity> ac, int requestCode, int[] grantResults, boolean lightTheme) {
        boolean granted = false;
        if (requestCode == 32) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                deniedCount++;
            }
        }
        if (hasLocationPermission(ac.get())) {
            startLocating(new WeakReference<>(ac.get().getApplicationContext()));
            return true;
        }
        if (!granted) {
            boolean neverAsk = isPermissionPermanentlyDenied(ac);
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(ac.get(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationPermissionDialog locationPermissionDialog = new LocationPermissionDialog(new WeakReference<>(ac.get()), lightTheme, 1);
                locationPermissionDialog.show();
                locationPermissionDialog.setCanceledOnTouchOutside(false);
            }
            return !neverAsk;
        } else {
            startLocating(new WeakReference<>(ac.get().getApplicationContext()));
            return true;
        }
    }

    /**
     * Runs for each timeout path. onTimeout fires only when no fix arrived and it has not fired
     * yet this session, while onStopped and listener removal run on every call. A session with no
     * fix and no other stop therefore yields one onTimeout and three onStopped calls.
     */
    public @UiThread
    void onLocationTimeout() {
        if (!locationReceived && !timeoutReached) {
            LocationState.onTimeout();
            timeoutReached = true;
        }
        LocationState.onStopped();
        LegacyLocationHelper.removeLocationUpdates(locationManager, locationListener);
        FusedLocationHelper.removeLocationUpdates(fusedClient, fusedCallback);
    }

    /**
     * Request location updates when permission IS ALREADY granted.
     * - If permission not yet granted → update state false & exit.
     * - If GPS/NETWORK disabled → update state false & exit.
     * - If no network → show a toast & exit.
     * - Otherwise reset state true, start listener, and arm timeout timers.
     */
    public void startLocating(WeakReference<Context> contextWeakReference) {
        // Reset on every attempt, whatever the outcome of the checks below.
        permissionChecked = false;
        // 1) Permission pre-check
        if (!hasLocationPermission(contextWeakReference.get())) {
            LocationState.setPermissionGranted(false);
            return;
        }
        LocationState.setPermissionGranted(true);
        // 2) Location provider (GPS/NETWORK) pre-check
        if (!isLocationProviderEnabled(contextWeakReference.get())) {
            LocationState.setLocationEnabled(false);
            return;
        }

        // 3) Network availability - show toast if unavailable
        if (!isNetworkConnected(contextWeakReference.get())) {
            // Returns before timers or listeners exist, so LocationState is never told that
            // locating began.
            AppExecutors.getInstance().mainThreadExecutor().execute(() -> showNetworkUnavailableToast(contextWeakReference));
            return;
        }
        // Clean any previous requests
        stopLocationUpdates();
        // Signal that we are now attempting to locate
        LocationState.setLocationEnabled(true);
        // Reset per-session flags
        locationReceived = false;
        // Arm timers
        startTimeoutTimers();
        // Timers are armed before any request, so a session whose requests never deliver still
        // ends through onLocationTimeout.
        LocationState.onLocating();
        // Fire actual requests
        requestLegacyLocationUpdates(contextWeakReference);
        // Both requests run side by side; the first result from either provider stops both.
        requestFusedLocationUpdates(contextWeakReference);
    }

    /**
     * Interactive variant of startLocating. Without permission it requests it, which casts the
     * context to Activity, so the reference must hold an Activity. With providers off it shows the
     * dialog in mode 2. Here onLocating is sent before setLocationEnabled(true), not after it.
     */
    public void startLocatingWithDialog(WeakReference<Context> contextWeakReference, boolean lightTheme) {
        permissionChecked = false;
        if (!hasLocationPermission(contextWeakReference.get())) {
            LocationState.setPermissionGranted(false);
            requestLocationPermission(contextWeakReference.get());
            return;
        } else {
            LocationState.setPermissionGranted(true);
        }
        // 2) Location provider (GPS/NETWORK) pre-check
        if (!isLocationProviderEnabled(contextWeakReference.get())) {
            LocationState.setLocationEnabled(false);
            LocationPermissionDialog locationPermissionDialog = new LocationPermissionDialog(contextWeakReference, lightTheme, 2);
            locationPermissionDialog.show();
            locationPermissionDialog.setCanceledOnTouchOutside(false);
            return;
        }
        // 3) Network availability - show toast if unavailable
        if (!isNetworkConnected(contextWeakReference.get())) {
            AppExecutors.getInstance().mainThreadExecutor().execute(() -> showNetworkUnavailableToastAlt(contextWeakReference));
            return;
        }
        // Clean any previous requests
        stopLocationUpdates();
        // Signal that we are now attempting to locate
        LocationState.onLocating();
        LocationState.setLocationEnabled(true);
        // Reset per-session flags
        locationReceived = false;
        // Arm timers
        startTimeoutTimers();
        // Fire actual requests
        requestLegacyLocationUpdates(contextWeakReference);
        requestFusedLocationUpdates(contextWeakReference);
    }

    /**
     * True whenever the system would not show a rationale for coarse location, which includes the
     * time before the permission was ever requested.
     */
    public static boolean isPermissionPermanentlyDenied(WeakReference<Activity> ac) {
        return !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(ac.get(), Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Requests fine and coarse together; a context that is not an Activity makes the cast throw
     * ClassCastException.
     */
    public static void requestLocationPermission(Context context) {
        // Code 32 must match the check in handlePermissionResult.
        androidx.core.app.ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 32);
    }

    /**
     * Fallback city lookup for when the geocoder finds no address. It runs on the background
     * executor and queries a remote geo feed over HTTP. Coordinates are joined as lat;lng through
     * Double.toString, so 31.2 and 121.5 give geo:31.2;121.5 in any locale. Only a 200 response is
     * read; any other status or exception leaves the city unchanged.
     */
    public void fetchCityFromNetwork(final double lat, final double lng) {
        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String apiUrl = "https://api.waqi.info/feed/geo:" + lat + ";" + lng + "/?token=YOUR_WAQI_TOKEN";
                    java.net.URL url = new java.net.URL(apiUrl);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    // Five-second connect and read limits keep a stalled server from holding the
                    // executor thread indefinitely.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    int status = conn.getResponseCode();
                    if (status == 200) {
                        java.io.InputStream inputStream = conn.getInputStream();
                        StreamUtils streamUtils = new StreamUtils();
                        String responseString = streamUtils.readStreamToString(inputStream);
                        inputStream.close();
                        Gson gson = new Gson();
                        // A null string from a failed read makes Gson return null, which
                        // updateCityName ignores.
                        BaseAddress baseAddress = gson.fromJson(responseString, BaseAddress.class);
                        // The parsed result is applied on the main looper.
                        getMainHandler().post(() -> updateCityName(baseAddress));
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private static void updateCityName(BaseAddress baseAddress) {
                // A response without data or city leaves the city name unchanged.
                if (baseAddress == null || baseAddress.getData() == null || baseAddress.getData().getCity() == null) {
                    return;
                }
                String cityName = baseAddress.getData().getCity().getName();
                LocationState.setCityName(cityName);
            }
        });
    }

    // Helper class for converting InputStream to String
    static class StreamUtils {
        /**
         * Reads 1024-byte chunks until end of stream and decodes everything once as UTF-8, so a
         * character split across chunks still decodes correctly. An IOException is printed and
         * null is returned; the caller closes the stream.
         */
        String readStreamToString(java.io.InputStream inputStream) {
            try {
                java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                return result.toString("utf-8");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
