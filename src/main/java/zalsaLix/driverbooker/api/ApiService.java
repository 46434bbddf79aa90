/*
 * Lists the server endpoints the app calls, each paired with the path segment that request
 * builders append to a base address. ClientRequestMetadata, RequestService and
 * OperartorRequestHelper reach them through these constants.
 */
package zalsaLix.driverbooker.api;

public enum ApiService {

    AVAILABLE_ZONES("AvailableZones"),
    DRIVER_ARRIVED_TO_ZONE("DriverArrivedToZone"),
    DRIVER_LEFT_ZONE("DriverLeftZone"),
    TAKE_REQUEST("DriverTakeOperatorRequest"),
    TAKE_PRELIMINARY_REQUEST("DriverTakeOperatorPreliminaryRequest"),
    DRIVER_TAKEN_TRANSACTIONS("DriverTakenTransactions"),
    GET_REQUEST("BookingTransactionStatus"),
    DRIVER_ARCHIVED_TRANSACTIONS("DriverArchivedTransactions"),
    DRIVER_INFO("DriverInfo"),
    DRIVER_REQUESTS_FILTER_DISTANCE("DriverRequestsFilterDistance"),
    DRIVER_ALERT("DriverAlert"),
    UPDATE_DRIVER_LOCATION("DriverUpdateLocation");

    /**
     * A relative segment without a query string; callers add driverid or other parameters
     * themselves.
     */
    private final String path;

    public String getPath() {
        return path;
    }

    ApiService(String path) {
        this.path = path;
    }
}
