/*
 * Price, distance, stops, start address and currency of a trip.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class Itinerary implements Serializable
{
	public double 		  Price;
	public double 		  Distance;
	/**
	 * ClientRequest treats the last element as the destination.
	 */
	public StopPoint[] StopPoints;
	public Address 	  StartAddress;
	public Currency 	  Currency;

	public Address getStartAddress() {
		return StartAddress;
	}

	public StopPoint[] getStopPoints() {
		return StopPoints;
	}
}
