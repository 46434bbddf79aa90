/*
 * A serializable record of a car's colour, brand, model and number, exposed through plain getters.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class Car implements Serializable {

	public String Colour;

	public String Brand;

	public String Model;

	public String Number;

	public String getColour() {
		return Colour;
	}

	public String getBrand() {
		return Brand;
	}

	public String getModel() {
		return Model;
	}

	public String getNumber() {
		return Number;
	}
}
