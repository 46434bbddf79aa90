/*
 * A pickup or stop address with a text line, a porch and coordinates.
 */
package zalsaLix.ApiRequest.Objects;

import android.location.Location;

import java.io.Serializable;

public class Address implements Serializable{
    private static final long serialVersionUID = 1L;

    public String AddressLine1;
    public String Porch;

    public GeoLocation GeoLocation;

    public String getAddressLine1() {
        return AddressLine1;
    }

    public String getPorch() {
        return Porch;
    }

    /**
     * Needs GeoLocation to be set. The Location gets "start_address" as its provider name whatever
     * address it comes from.
     */
    public Location getLocation() {
        Location loc = new Location("start_address");
        loc.setLatitude(GeoLocation.Latitude);
        loc.setLongitude(GeoLocation.Longitude);
        return loc;
    }
}
