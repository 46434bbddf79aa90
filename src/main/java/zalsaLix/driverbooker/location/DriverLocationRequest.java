/*
 * Body of a driver location update: the driver id plus the latitude and longitude copied out of a
 * Location when built, so location must not be null.
 */
package zalsaLix.driverbooker.location;

import android.location.Location;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class DriverLocationRequest {
    private Integer driverId;
    private Double latitude;
    private Double longitude;

    public DriverLocationRequest(Integer driverId, Location location) {
        this.driverId = driverId;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

}
