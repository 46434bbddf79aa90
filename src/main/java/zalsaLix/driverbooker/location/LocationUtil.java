/*
 * Picks a recent last-known location from the Android LocationManager, preferring GPS. A fix
 * counts as fresh if it is at most 15 seconds old by wall clock. getValidGpsLocation returns a
 * fresh GPS fix or null. getLastKnownLocation falls back to a fresh network fix, and then to
 * whichever of the two stale fixes is newer. getLatLng converts a Location for the maps API.
 */
package zalsaLix.driverbooker.location;

import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * Utility for getting the location of the user.
 *
 */
public class LocationUtil {

    /**
     * Freshness window in milliseconds, compared with System.currentTimeMillis() minus
     * Location.getTime().
     */
    private static final int LOCATION_EXPIRY = 15000;

    public static Location getValidGpsLocation(@NonNull LocationManager locationManager) {
        Location lastKnownGpsLocation = getLastKnownGpsLocation(locationManager);
        if (isLocationOutdated(lastKnownGpsLocation)) {
            lastKnownGpsLocation = null;
        }
        return lastKnownGpsLocation;
    }

    public static Location getLastKnownLocation(@NonNull LocationManager locationManager) {
        Location lastKnownGpsLocation = getLastKnownGpsLocation(locationManager);
        if (isLocationOutdated(lastKnownGpsLocation)) {
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (!isLocationOutdated(networkLocation)) {
                lastKnownGpsLocation = networkLocation;
            } else {
                // Both fixes are stale or missing here, so the newer of them is returned anyway.
                // Example: GPS 40 s old and network 20 s old gives the network fix. The result is
                // null only when neither provider has any fix.
                lastKnownGpsLocation = getNewestLocation(getLastKnownGpsLocation(locationManager), locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
        }
        return lastKnownGpsLocation;
    }

    private static boolean isLocationOutdated(Location location) {
        // Example: a fix taken 20000 ms ago is outdated, while one exactly 15000 ms old still
        // counts as fresh. A null fix always counts as outdated.
        return location == null || System.currentTimeMillis() - location.getTime() > LOCATION_EXPIRY;
    }

    private static Location getNewestLocation(Location gpsLocation, Location networkLocation) {
        Location newestLocation = gpsLocation;
        if (gpsLocation == null && networkLocation == null) {
            return null;
        }

        if (networkLocation != null) {
            if (gpsLocation == null) {
                newestLocation = networkLocation;
            } else if (gpsLocation.getTime() > networkLocation.getTime()) {
                newestLocation = gpsLocation;
            } else {
                newestLocation = networkLocation;
            }
        }
        return newestLocation;
    }

    public static LatLng getLatLng(@NonNull Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private static Location getLastKnownGpsLocation(@NonNull LocationManager locationManager) {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
