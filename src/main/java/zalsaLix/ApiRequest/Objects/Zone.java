package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

/**
 * A waiting zone from AvailableZones. OrderAwaitTimeInMins is boxed so it can be null.
 */
public class Zone implements Serializable {

	public int Id;

	public String Name;

	public int DriversCount;

	public Integer OrderAwaitTimeInMins;

	public boolean IsCurrentPolygon;

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public int getDriversCount() {
		return DriversCount;
	}

	public Integer getOrderAwaitTimeInMins() {
		return OrderAwaitTimeInMins;
	}

	public boolean isCurrentPolygon() {
		return IsCurrentPolygon;
	}
}
