/*
 * Callback for DriverCancelRequestService; implementations receive a DriverCancelRequestEvent
 * typed as EventObject.
 */
package zalsaLix.driverbooker.ApiHelpers;

import java.util.EventObject;

public interface DriverCancelRequestListener {
	
	public void handleDriverCancelRequestEvent(EventObject e);

}
