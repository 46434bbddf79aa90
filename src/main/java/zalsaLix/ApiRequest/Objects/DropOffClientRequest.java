/*
 * Request body for dropping off a client. It carries the token and ids, plus optional trip data.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class DropOffClientRequest extends ApiRequest implements Serializable {


	public final int bookingTransactionId;

	public final int driverId;

	/**
	 * Boxed optional fields stay null unless their setter is called.
	 */
	private Double price;

	private Double distance;

	private Integer waitingTimeInSeconds;

	private String address;

	public DropOffClientRequest(String authorizationToken, int bookingTransactionId, int driverId) {
		AuthorizationToken = authorizationToken;
		this.bookingTransactionId = bookingTransactionId;
		this.driverId = driverId;
	}


	public void setPrice(Double price) {
		this.price = price;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public void setWaitingTimeInSeconds(Integer waitingTimeInSeconds) {
		this.waitingTimeInSeconds = waitingTimeInSeconds;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
