/*
 * Passes location updates from the Android LocationManager to the subscribers held here; status
 * and provider on/off callbacks are ignored.
 */
package zalsaLix.driverbooker.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each fix from its provider to every added LocationUpdateListener. The copy-on-write set
 * lets a subscriber remove itself while being called.
 */
public class DefaultLocationListener implements LocationListener {
    /**
     * The set drops duplicates, so a listener added twice hears each update once. Iteration reads
     * a snapshot, so a listener added during a callback first hears the next update.
     */
    private final Set<LocationUpdateListener> locationUpdateListeners = new CopyOnWriteArraySet<>();

    public void addLocationUpdateListener(LocationUpdateListener locationUpdateListener) {
        locationUpdateListeners.add(locationUpdateListener);
    }

    public void removeLocationUpdateListener(LocationUpdateListener locationUpdateListener) {
        locationUpdateListeners.remove(locationUpdateListener);
    }

    @Override
    public void onLocationChanged(Location location) {
        // This runs on the thread the updates are delivered on; if one listener throws, the
        // listeners after it miss that update.
        for (LocationUpdateListener locationUpdateListener : locationUpdateListeners) {
            locationUpdateListener.onLocationUpdated(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
