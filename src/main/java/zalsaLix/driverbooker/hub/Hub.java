/*
 * Names the SignalR hubs the app uses. getCode gives the server-side hub name passed to
 * createHubProxy.
 */
package zalsaLix.driverbooker.hub;

public enum Hub {
    BOOKING_TRANSACTION_CHANGED("BookingTransactionChangedHub"),
    ACTIVE_INSTANT_REQUESTS_LIST("ActiveInstantRequestsListHub"),
    ACTIVE_PRELIMINARY_REQUESTS_LIST("ActivePreliminaryRequestsListHub"),
    REQUEST_ASSIGNED_TO_DRIVER("RequestIsAssignedToDriverHub");

    private final String code;

    private Hub(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
