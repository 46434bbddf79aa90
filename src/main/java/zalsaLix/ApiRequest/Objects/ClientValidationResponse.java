/*
 * Login outcome: valid flag, user id and API token.
 */
package zalsaLix.ApiRequest.Objects;

public class ClientValidationResponse
{
	public boolean IsValid;
	public int UserId;
	public String ApiToken;	// generated unique token
}
