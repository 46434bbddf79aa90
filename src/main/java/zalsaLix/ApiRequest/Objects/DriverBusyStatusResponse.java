/*
 * Server reply that carries a booking id, set and read through its accessors.
 */
package zalsaLix.ApiRequest.Objects;

public class DriverBusyStatusResponse {

	private int BookingTransactionId;

	public int getBookingTransactionId() {
		return BookingTransactionId;
	}

	public void setBookingTransactionId(int bookingTransactionId) {
		BookingTransactionId = bookingTransactionId;
	}
}
