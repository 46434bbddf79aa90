/*
 * Fetches company info for a driver and broadcasts the result to registered listeners.
 * getCompanyInfo starts a WebServiceClient GET with this object as its callback. When that task
 * finishes, onApiRequestActionComplete stores the response, and fireEvent wraps it in a
 * CompanyInfoCallEvent for each listener. Each completion overwrites the stored response before
 * firing.
 */
package zalsaLix.driverbooker.ApiHelpers;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyGetRequest;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zalsaLix.ApiRequest.Objects.CompanyInfoResponse;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;

public class CompanyInfoCallService implements WebServiceListener<CompanyInfoResponse> {
	
	  private ApiResponse<CompanyInfoResponse> response;
	  
	  /**
	   * Raw list of CompanyInfoCallListener entries, which fireEvent casts back. Duplicates are
	   * kept, so a listener added twice is called twice.
	   */
	  private List _listeners = new ArrayList();

	  public synchronized void addEventListener(CompanyInfoCallListener listener)  {
	    _listeners.add(listener);
	    }

	  public synchronized void removeEventListener(CompanyInfoCallListener listener)   {
	    _listeners.remove(listener);
	    }

	  private synchronized void fireEvent() {
		 
		CompanyInfoCallEvent event = new CompanyInfoCallEvent(this);
		event.response = response;
	    
	    // Iterates the live list in registration order while holding this object's lock, so add
	    // and remove calls from other threads wait until every listener returns.
	    Iterator i = _listeners.iterator();
	    
	    while(i.hasNext())  {
	      ((CompanyInfoCallListener) i.next()).handleCompanyInfoEvent(event);
	      }
	    
	    }

	  //Application specific
	  public void getCompanyInfo(int userId, String token, String apiUrl){
		  
		  // The driver id goes in the query string of a GET to the DriverCompanyInfo endpoint.
		  // apiUrl is joined without a separator, so it must already end with one.
		  String url = apiUrl + "DriverCompanyInfo" +
	  			  "?driverid=" + userId;
		  
		DummyGetRequest request = new DummyGetRequest(true, true);
		// The token travels on the request object, not in the URL.
		request.AuthorizationToken = token;
		
	  	WebServiceClient<DummyGetRequest, CompanyInfoResponse> httpclient = new WebServiceClient<DummyGetRequest, CompanyInfoResponse>(this, request, HttpCallVerb.GET, CompanyInfoResponse.class);
		httpclient.execute(url);
	  	
	  }
	  
		/**
		 * Called from WebServiceClient.onPostExecute, so listeners run on the main thread.
		 */
		@Override
	    public void onApiRequestActionComplete(ApiResponse<CompanyInfoResponse> response) {
	    	
			this.response = response;
			fireEvent();
	    }
	
}
