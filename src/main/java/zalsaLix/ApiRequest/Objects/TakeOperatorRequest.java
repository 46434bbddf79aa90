/*
 * Serializable API request body with the inherited authorization token, booking transaction and
 * driver ids, and the promised arrival time in minutes; its three own fields are final and set
 * only by the constructor.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class TakeOperatorRequest extends ApiRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int BookingTransactionId;
    public final int DriverId;
    public final int WillArriveInMinutes;

    public TakeOperatorRequest(String authorizationToken, int _bookingTransactionId, int _driverId, int arrivalInMinutes){
        AuthorizationToken = authorizationToken;
        BookingTransactionId = _bookingTransactionId;
        DriverId = _driverId;
        WillArriveInMinutes = arrivalInMinutes;
    }
}
