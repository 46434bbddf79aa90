/*
 * Request body that links a driver to a zone, with a token.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class DriverZoneRequest extends ApiRequest implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public final int DriverId;

	public final int ZoneId;

	public DriverZoneRequest(int driverId, int zoneId, String authorisationToken)
	{
		this.DriverId = driverId;
		this.ZoneId = zoneId;
		// The token is set on the field inherited from the core ApiRequest.
		this.AuthorizationToken = authorisationToken;
	}
}
