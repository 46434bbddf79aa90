/*
 * Listener typed for DriverTakenRequest results; its callback ignores the response.
 */
package zalsaLix.driverbooker;

import ee.zalsalix.core.ApiRequest.ApiResponse;

import zalsaLix.ApiRequest.Objects.DriverTakenRequest;

public class DriverStatusClient implements WebServiceListener<DriverTakenRequest>{

	@Override
	public void onApiRequestActionComplete(
			ApiResponse<DriverTakenRequest> response) {
	}
}
