/*
 * Serializable API request body that pairs the inherited authorization token with a booking
 * transaction id and a driver id, all three filled in by the constructor.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class TaxiArrivedRequest extends ApiRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public int BookingTransactionId;
    public int DriverId;

    public TaxiArrivedRequest(String authorizationToken, int _bookingTransactionId, int _driverId) {

        AuthorizationToken = authorizationToken;
        BookingTransactionId = _bookingTransactionId;
        DriverId = _driverId;
    }
}
