/*
 * An immutable body holding the driver id and position, plus the inherited token.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

/**
 * Street-client request: marks the driver busy at the given position.
 */
public class SetDriverStatusBusyRequest extends ApiRequest implements Serializable {
	private static final long	serialVersionUID	= 1L;

	public final int DriverId;

	public final double Longitude;

	public final double Latitude;

	public SetDriverStatusBusyRequest(String authorizationToken, int driverId, double longitude, double latitude) {
		// AuthorizationToken is inherited from ApiRequest, so it is assigned here, not declared
		// final.
		AuthorizationToken = authorizationToken;
		DriverId = driverId;
		// Longitude comes first; both are double, so swapped arguments still compile.
		Longitude = longitude;
		Latitude = latitude;
	}
}
