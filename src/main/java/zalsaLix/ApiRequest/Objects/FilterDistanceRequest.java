/*
 * Request body setting a driver's request-filter distance in whole kilometres.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class FilterDistanceRequest extends ApiRequest implements Serializable {
	private static final long	serialVersionUID	= 1L;

	public final int DriverId;

	public final int DistanceInKm;

	public FilterDistanceRequest(int driverId, int distanceInKm, String authorizationToken) {
		DriverId = driverId;
		DistanceInKm = distanceInKm;
        // The token is stored in the field inherited from the core ApiRequest.
        AuthorizationToken = authorizationToken;
	}
}
