/*
 * Callback for DriverValidationService; implementations receive a DriverValidationEvent typed as
 * EventObject.
 */
package zalsaLix.driverbooker.ApiHelpers;

import java.util.EventObject;

public interface DriverValidationListener {
	
	public void handleDriverValidationEvent(EventObject e);

}
