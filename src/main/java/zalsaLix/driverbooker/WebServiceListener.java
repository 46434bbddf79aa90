/*
 * Callback that a WebServiceClient invokes with the typed ApiResponse once its call finishes.
 */
package zalsaLix.driverbooker;

import ee.zalsalix.core.ApiRequest.ApiResponse;

public interface WebServiceListener<T> {
	
	public void onApiRequestActionComplete(ApiResponse<T> response);

}
