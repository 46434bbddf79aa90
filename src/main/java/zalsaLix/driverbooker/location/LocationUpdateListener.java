/*
 * Callback that is handed each new Location when one is reported.
 */
package zalsaLix.driverbooker.location;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationUpdated(Location location);
}
