/*
 * Runs one API call off the main thread and returns the result to a listener. execute(url) hands
 * the URL to doInBackground, which builds an ApiCall and performs it with the stored verb, request
 * and response class. onPostExecute then delivers the ApiResponse on the main thread.
 */
package zalsaLix.driverbooker;

import android.net.Uri;
import android.os.AsyncTask;

import ee.zalsalix.core.ApiRequest.ApiCall;
import ee.zalsalix.core.ApiRequest.ApiRequest;
import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

public class WebServiceClient<A extends ApiRequest, T> extends AsyncTask<String, Integer, ApiResponse<T>> {
	 
	WebServiceListener<T> listener  = null;
	ApiRequest _request;
	HttpCallVerb _callVerb;
	Class<T> _responseObj;
	
	public WebServiceClient(WebServiceListener<T> listener, ApiRequest request, HttpCallVerb callVerb, Class<T> responseObj){
		this.listener = listener;
		_request = request;
		_callVerb = callVerb;
		_responseObj = responseObj;
	}
	
	@Override
	protected ApiResponse<T> doInBackground(String... urls) {
		
		// Only the first URL is used. execute must be given at least one URL, or this index
		// throws.
		String url = urls[0];
		ApiCall<A,T> apiCall = new ApiCall<A,T>(Uri.parse(url));
		
		return apiCall.DoCall(_callVerb, _request, _responseObj);
	}

	@Override
	protected void onPostExecute(ApiResponse<T> response){
		// The listener is dereferenced without a check, so a null listener throws here.
		listener.onApiRequestActionComplete(response);
	}
}
