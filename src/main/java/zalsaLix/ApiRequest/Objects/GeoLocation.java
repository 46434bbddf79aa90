/*
 * Latitude and longitude in degrees, read by Address.getLocation.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class GeoLocation implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	public double 		Latitude;
	public double 		Longitude;

	public double getLatitude() {
		return Latitude;
	}

	public double getLongitude() {
		return Longitude;
	}
}
