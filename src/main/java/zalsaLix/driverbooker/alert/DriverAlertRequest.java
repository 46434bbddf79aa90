/*
 * Holds the driver id and the address that DriverAlertService sends as the body of a driver alert.
 */
package zalsaLix.driverbooker.alert;

public class DriverAlertRequest {
    private Integer driverId;
    private String address;

    public DriverAlertRequest(Integer driverId, String address) {
        this.driverId = driverId;
        this.address = address;
    }
}
