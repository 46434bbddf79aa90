/*
 * A taken booking with a route price, convertible to ClientRequest.
 */
package zalsaLix.ApiRequest.Objects;

import java.util.Date;

public class DriverTakenRequest
{
	public int					BookingTransactionId;
	public ClientInfo 			ClientInfo;
	public Date 				PickupTime;

	public int 					Type;
	public int 					Status;
	public Itinerary 			Itinerary;
	public RoutePrice 			RoutePrice;
	public String 				Comment;

	public ClientRequest toClientRequest() {
		// Copies seven fields. RoutePrice is not carried over, and Driver, CompanyRate and
		// Cancellation stay null.
		ClientRequest clientRequest = new ClientRequest();
		clientRequest.Type = Type;
		clientRequest.Status = Status;
		clientRequest.Itinerary = Itinerary;
		clientRequest.BookingTransactionId= BookingTransactionId;
		clientRequest.ClientInfo = ClientInfo;
		clientRequest.Comment = Comment;
		clientRequest.PickupTime = PickupTime;
		return clientRequest;
	}
}
