/*
 * Company id, name and booking-flow flag.
 */
package zalsaLix.ApiRequest.Objects;

public class CompanyInfoResponse
{
	public int Id;
	public String Name;
	public boolean IsSimplifiedBookingFlow;
}
