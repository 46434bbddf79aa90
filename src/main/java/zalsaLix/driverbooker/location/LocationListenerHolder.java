package zalsaLix.driverbooker.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Keeps one listener per provider so the same instances can be unregistered later. Subscribers are
 * attached to both, so they receive fixes from either provider.
 */
public class LocationListenerHolder {
    private final DefaultLocationListener gpsLocationListener;
    private final DefaultLocationListener networkLocationListener;

    public LocationListenerHolder() {
        gpsLocationListener = new DefaultLocationListener();
        networkLocationListener = new DefaultLocationListener();
    }

    /**
     * Adds location update listener to gps
     *
     * @param minTime     the minimum time interval for notifications, in milliseconds. This field is only used as a hint to conserve power, and actual time between location updates may be greater or lesser than this value.
     * @param minDistance the minimum distance interval for notifications, in meters
     * @see LocationManager#requestLocationUpdates(String, long, float, android.location.LocationListener)
     */
    public void startGpsListener(Context context, LocationManager locationManager, int minTime, int minDistance) {
        // GPS needs fine-location permission. If it is missing or GPS is disabled, no updates are
        // requested and the caller gets no indication.
        int locationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsLocationListener);
        }
    }

    /**
     * Adds location update listener to network
     *
     * @param minTime     the minimum time interval for notifications, in milliseconds. This field is only used as a hint to conserve power, and actual time between location updates may be greater or lesser than this value.
     * @param minDistance the minimum distance interval for notifications, in meters
     * @see LocationManager#requestLocationUpdates(String, long, float, android.location.LocationListener)
     */
    public void startNetworkListener(Context context, LocationManager locationManager, int minTime, int minDistance) {
        // The network provider is checked against coarse-location permission. As with GPS, a
        // missing permission or a disabled provider silently requests nothing.
        int locationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkLocationListener);
        }
    }

    /**
     * A null manager is only logged. Each listener is removed only while its permission is still
     * granted, so after a revocation that listener's removeUpdates call is skipped.
     */
    public void removeAllUpdates(Context context, LocationManager locationManager) {
        if (locationManager == null) {
            Log.e(LocationUtil.class.getSimpleName(), "Trying remove listeners, but location manager is null!");
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(gpsLocationListener);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(networkLocationListener);
            }
        }
    }

    /**
     * null is ignored. The subscriber is added to both provider listeners, so it hears every fix
     * from GPS and from the network.
     */
    public void registerLocationUpdateListener(LocationUpdateListener locationUpdateListener) {
        if (locationUpdateListener != null) {
            gpsLocationListener.addLocationUpdateListener(locationUpdateListener);
            networkLocationListener.addLocationUpdateListener(locationUpdateListener);
        }
    }

    /**
     * Pass the same instance that was registered; it is removed from both provider listeners.
     */
    public void removeLocationUpdateListener(LocationUpdateListener locationUpdateListener) {
        if (locationUpdateListener != null) {
            gpsLocationListener.removeLocationUpdateListener(locationUpdateListener);
            networkLocationListener.removeLocationUpdateListener(locationUpdateListener);
        }
    }
}
