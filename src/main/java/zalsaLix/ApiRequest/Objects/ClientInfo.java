/*
 * Client name, phone number and transaction count for a request.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class ClientInfo implements Serializable
{
	private static final long		serialVersionUID	= 1L;

	public String 		Name;
	public String 		PhoneNumber;
	public int 			Transactions;
}
