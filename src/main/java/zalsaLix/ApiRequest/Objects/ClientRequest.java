/*
 * One client booking as the driver sees it, with its type, status, times, itinerary, client, rate
 * and assigned driver. RequestMetadata expects this type by default, and DriverTakenRequest can
 * convert to it. take and assign change Status only locally, and isTaken reads that status back.
 * The destination helpers use the last stop of the itinerary.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;
import java.util.Date;

import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.model.RequestType;

public class ClientRequest implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public int					BookingTransactionId;
	public int 					Type;
	public int 					Status;
	public String	 			Comment;

	public Date 				DriverEstimatedArrivalTime;
	public Date 				PickupTime;

	public boolean 				IsActive;
	public boolean 				IsInZoneRequest;

    public zalsaLix.ApiRequest.Objects.Itinerary Itinerary = null;

	public zalsaLix.ApiRequest.Objects.Cancellation Cancellation;

	public zalsaLix.ApiRequest.Objects.ClientInfo ClientInfo = null;

	public zalsaLix.ApiRequest.Objects.CompanyRate CompanyRate;

	public Driver Driver = null;


	public int getBookingTransactionId() {
		return BookingTransactionId;
	}

	public void take() {
		// Changes only this object; nothing is sent to the server.
		Status = RequestStatus.RequestIsTakenByDriver;
	}

	public void assign() {
		Status = RequestStatus.RequestIsAssignedToDriver;
	}

    public boolean isTaken() {
        // Either the taken status or the assigned status counts as taken.
        return Status == RequestStatus.RequestIsTakenByDriver || Status == RequestStatus.RequestIsAssignedToDriver;
    }

	public Address getDestinationAddress() {
		// The last stop is the destination; with three stops it is StopPoints[2]. Returns null
		// when there are no stops.
		return hasDestinationAddress() ? Itinerary.StopPoints[Itinerary.StopPoints.length - 1].StopAddress : null;
	}

	public boolean hasDestinationAddress() {
		// Itinerary itself must not be null, or this call throws.
		return Itinerary.StopPoints != null && Itinerary.StopPoints.length > 0;
	}

	public CompanyRate getCompanyRate() {
		return CompanyRate;
	}

	public Date getDriverEstimatedArrivalTime() {
		return DriverEstimatedArrivalTime;
	}

	public int getType() {
		return Type;
	}

	public boolean isPreliminary() {
		// Each helper accepts both the driver-side and the client-side code of its type.
		return getType() == RequestType.PRELIMINARY || getType() == RequestType.CLIENT_PRELIMINARY;
	}

	public boolean isUrgent() {
		return getType() == RequestType.URGENT || getType() == RequestType.CLIENT_URGENT;
	}

	public Driver getDriver() {
		return Driver;
	}

	public int getStatus() {
		return Status;
	}

	public Itinerary getItinerary() {
		return Itinerary;
	}
}
