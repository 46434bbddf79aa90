/*
 * Wraps a phone number string.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class PhoneNumber implements Serializable {

	public String Number;

	public String getNumber() {
		return Number;
	}
}
