/*
 * Waiting charges: free minutes, the per-minute price after them, a minimum speed and the
 * per-minute price below that speed. All values are kept and returned as given, with no checks or
 * calculations.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class DriverAwaitRates implements Serializable {
	/**
	 * Package-private fields, so code outside this package uses the getters and setters.
	 */
	int FreeMinutes;

	float PricePerMinuteAfterFreeMinutes;

	float MinimumSpeedInKm;

	float PricePerMinuteBelowMinimumSpeed;

	public int getFreeMinutes() {
		return FreeMinutes;
	}

	public void setFreeMinutes(int freeMinutes) {
		FreeMinutes = freeMinutes;
	}

	public float getPricePerMinuteAfterFreeMinutes() {
		return PricePerMinuteAfterFreeMinutes;
	}

	public void setPricePerMinuteAfterFreeMinutes(float pricePerMinuteAfterFreeMinutes) {
		PricePerMinuteAfterFreeMinutes = pricePerMinuteAfterFreeMinutes;
	}

	public float getMinimumSpeedInKm() {
		return MinimumSpeedInKm;
	}

	public void setMinimumSpeedInKm(float minimumSpeedInKm) {
		MinimumSpeedInKm = minimumSpeedInKm;
	}

	public float getPricePerMinuteBelowMinimumSpeed() {
		return PricePerMinuteBelowMinimumSpeed;
	}

	public void setPricePerMinuteBelowMinimumSpeed(float pricePerMinuteBelowMinimumSpeed) {
		PricePerMinuteBelowMinimumSpeed = pricePerMinuteBelowMinimumSpeed;
	}
}
