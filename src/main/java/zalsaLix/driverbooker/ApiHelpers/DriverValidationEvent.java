/*
 * Carries the driver validation response from DriverValidationService to its listeners; the
 * service sets the response right after construction.
 */
package zalsaLix.driverbooker.ApiHelpers;

import ee.zalsalix.core.ApiRequest.ApiResponse;

import java.util.EventObject;

import zalsaLix.ApiRequest.Objects.DriverValidationResponse;

public class DriverValidationEvent extends EventObject  {

	private static final long serialVersionUID = 1L;
	
	 public ApiResponse<DriverValidationResponse> response;
	 
	 public DriverValidationEvent(Object source) {
	    super(source);
	  }

}
