/*
 * Login reply: validation, driver, company and taken requests.
 */
package zalsaLix.ApiRequest.Objects;

import java.util.List;

public class DriverValidationResponse
{
	public ClientValidationResponse UserValidation;
	public DriverInfo DriverInfo;
	public CompanyInfoResponse CompanyInfo;
	public List<ClientRequest> TakenRequests;
}
