/*
 * Integer codes for the states of a ride request, from submission through driver offers, pickup
 * and drop-off to cancellation and operator completion. The values are not contiguous: 8, 12 and
 * 13 have no constant, so code that maps these numbers must not assume a dense range.
 */
package zalsaLix.driverbooker.model;

public class RequestStatus {

    public static final int ClientRequestSubmitted = 1;
    public static final int RequestIsTakenByDriver = 2;
    public static final int ClientPickedUp = 3;
    public static final int ClientDroppedOff = 4;
    public static final int ClientRequestHasMaxDriverOffers = 5;
    public static final int ClientRequestHasDriverOffers = 6;
    public static final int OperatorRequestSubmitted = 7;

    public static final int TaxiArrived = 9;

    public static final int CancellationRequested = 10;
    public static final int ClientPickedUpOutsideWithoutRequests = 11;

    public static final int CompletedByOperator = 14;

    public static final int RequestIsAssignedToDriver = 15;

}
