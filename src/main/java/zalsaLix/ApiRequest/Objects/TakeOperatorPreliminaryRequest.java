/*
 * Serializable API request body with the inherited authorization token plus driver and booking
 * transaction ids; its two own fields are final, so only the constructor sets them.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class TakeOperatorPreliminaryRequest extends ApiRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int DriverId;
    public final int BookingTransactionId;

    public TakeOperatorPreliminaryRequest(String authorizationToken, int _driverId, int _bookingTransactionId){
        AuthorizationToken = authorizationToken;
        DriverId = _driverId;
        BookingTransactionId = _bookingTransactionId;
    }
}
