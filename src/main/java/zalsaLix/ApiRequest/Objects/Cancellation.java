/*
 * Integer reasons, user ids, a status and an approval flag for a cancellation.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class Cancellation implements Serializable {
	public int DriverCancellationReason;

	public int OperatorCancellationReason;

	public int  AuditedByUserId;

	public int 	RequestedByUserId;

	public int 	Status;

	public boolean 	IsApprovalRequired;

}
