/*
 * Callback for CompanyInfoCallService; implementations receive a CompanyInfoCallEvent typed as
 * EventObject.
 */
package zalsaLix.driverbooker.ApiHelpers;

import java.util.EventObject;

public interface CompanyInfoCallListener {
	
	public void handleCompanyInfoEvent(EventObject e);

}
