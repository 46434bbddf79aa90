/*
 * Request body to mark a client as picked up, with the token.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class PickupClientRequest extends ApiRequest implements Serializable {
	private static final long	serialVersionUID	= 1L;

	public	int		DriverId;
	public	int		BookingTransactionId;

    /**
     * The arguments come in the order token, booking id, driver id.
     */
    public PickupClientRequest(String authorizationToken, int _bookingTransactionId, int _driverId) {
        AuthorizationToken = authorizationToken;
        BookingTransactionId = _bookingTransactionId;
        DriverId = _driverId;
    }
}
