/*
 * Tariff for a company: rate, start price, minimum price and the waiting rates.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class CompanyRate implements Serializable {

	public float Rate;

	public float StartPrice;

	public float MinPrice;

	/**
	 * Private, unlike the other fields, and reached through its getter and setter.
	 */
	private DriverAwaitRates DriverAwaitRates;

	public float getRate() {
		return Rate;
	}

	public float getStartPrice() {
		return StartPrice;
	}

	public float getMinPrice()  {
		return MinPrice;
	}

	public DriverAwaitRates getDriverAwaitRates() {
		return DriverAwaitRates;
	}

	public void setDriverAwaitRates(DriverAwaitRates driverAwaitRates) {
		this.DriverAwaitRates = driverAwaitRates;
	}
}
