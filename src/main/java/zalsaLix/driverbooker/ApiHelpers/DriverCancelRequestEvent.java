/*
 * Carries the cancel-booking response plus the reason code that DriverCancelRequestService sent,
 * so listeners need not track the reason themselves.
 */
package zalsaLix.driverbooker.ApiHelpers;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;

import java.util.EventObject;

public class DriverCancelRequestEvent extends EventObject  {

	private static final long serialVersionUID = 1L;
	
	 public ApiResponse<DummyResponse> response;
	 public int reason;
	
	 public DriverCancelRequestEvent(Object source) {
	    super(source);
	  }

}
