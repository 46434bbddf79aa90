/*
 * A no-op listener for API calls whose DummyResponse result is not needed; it gives
 * WebServiceClient a callback target that does nothing.
 */
package zalsaLix.driverbooker.ApiHelpers;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;

import zalsaLix.driverbooker.WebServiceListener;

public class EmptyWebserviceListener implements WebServiceListener<DummyResponse> {

	@Override
	public void onApiRequestActionComplete(ApiResponse<DummyResponse> response) {}	

}
