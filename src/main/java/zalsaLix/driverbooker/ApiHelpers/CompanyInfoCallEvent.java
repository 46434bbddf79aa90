/*
 * Carries the company info API response to CompanyInfoCallListener instances.
 * CompanyInfoCallService sets the response field right after constructing the event.
 */
package zalsaLix.driverbooker.ApiHelpers;

import ee.zalsalix.core.ApiRequest.ApiResponse;

import java.util.EventObject;

import zalsaLix.ApiRequest.Objects.CompanyInfoResponse;

public class CompanyInfoCallEvent extends EventObject  {

	private static final long serialVersionUID = 1L;
	
	 public ApiResponse<CompanyInfoResponse> response;
	
	 public CompanyInfoCallEvent(Object source) {
	    super(source);
	  }

}
