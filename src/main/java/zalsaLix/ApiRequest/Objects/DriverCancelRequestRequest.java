/*
 * Request body for a driver cancelling a booking. It extends
 * ee.zalsalix.core.ApiRequest.ApiRequest, not the Volley request in ee.zalsalix.driver.api, and
 * its fields are read through getters.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class DriverCancelRequestRequest extends ApiRequest implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private int driverId;

	private int bookingTransactionId;

	private int cancellationReason;

	public DriverCancelRequestRequest(String authorisationToken,
									  int driverId,
									  int bookingTransactionId,
									  int cancellationReason)
	{
		// The token goes into the field inherited from the base class.
		this.AuthorizationToken = authorisationToken;
		this.driverId = driverId;
		this.bookingTransactionId = bookingTransactionId;
		this.cancellationReason = cancellationReason;
	}

	public int getDriverId() {
		return driverId;
	}

	public int getBookingTransactionId() {
		return bookingTransactionId;
	}

	public int getCancellationReason() {
		return cancellationReason;
	}
}
