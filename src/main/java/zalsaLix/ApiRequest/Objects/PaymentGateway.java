/*
 * Display and service names of a gateway.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class PaymentGateway implements Serializable {
	public String DisplayName;
	public String ServiceName;
}
