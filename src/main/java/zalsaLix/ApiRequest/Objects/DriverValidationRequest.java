/*
 * Login body holding an email and a password hash.
 */
package zalsaLix.ApiRequest.Objects;

import ee.zalsalix.core.ApiRequest.ApiRequest;

import java.io.Serializable;

public class DriverValidationRequest extends ApiRequest implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String 			EmailAddress;

	private String 			Password;

	public DriverValidationRequest(String emailAddress, String passwordHash)
	{
		// Calls the inherited setters before the credentials are stored.
		SetIsJson(true);
		SetIsTokenEnabled(false);
		this.EmailAddress = emailAddress;
		// Stores the value passed as passwordHash.
		this.Password = passwordHash;
	}
}
