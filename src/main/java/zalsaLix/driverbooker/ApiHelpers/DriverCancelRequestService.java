/*
 * Sends a booking-cancel request for a driver and notifies listeners when it finishes.
 * CancelRequest records the reason, builds the request body and runs a WebServiceClient PUT.
 * onApiRequestActionComplete then stores the response, and fireEvent passes both response and
 * reason to each listener in a DriverCancelRequestEvent.
 */
package zalsaLix.driverbooker.ApiHelpers;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zalsaLix.ApiRequest.Objects.DriverCancelRequestRequest;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;

public class DriverCancelRequestService implements WebServiceListener<DummyResponse> {
	
	  private ApiResponse<DummyResponse> response;
	  /**
	   * Held between the request and its callback so the event can report it. A second
	   * CancelRequest before the first response arrives overwrites it, and both events then carry
	   * the later reason.
	   */
	  private int reason;
	  
	  /**
	   * Raw list of DriverCancelRequestListener entries; a listener registered twice is called
	   * twice.
	   */
	  private List _listeners = new ArrayList();

	  public synchronized void addEventListener(DriverCancelRequestListener listener)  {
	    _listeners.add(listener);
	    }

	  public synchronized void removeEventListener(DriverCancelRequestListener listener)   {
	    _listeners.remove(listener);
	    }

	  /**
	   * Synchronized with add and remove; a copy is iterated, so a listener may remove itself
	   * inside its callback.
	   */
	  private synchronized void fireEvent() {
		 
		DriverCancelRequestEvent event = new DriverCancelRequestEvent(this);
		event.response = response;
		event.reason = reason;
	    
	    Iterator i = new ArrayList(_listeners).iterator();
	    
	    while(i.hasNext())  {
	      ((DriverCancelRequestListener) i.next()).handleDriverCancelRequestEvent(event);
	      }
	    
	    }

	  //Application specific
	  public void CancelRequest(int transactionId, int userID, String token, int reason, String apiUrl){
		  
		  this.reason = reason;
		  
		  // Token, user, transaction and reason all go in the PUT body; the URL carries no
		  // parameters.
		  DriverCancelRequestRequest request = new DriverCancelRequestRequest(token, userID, transactionId, reason);
		  
		  WebServiceClient<DriverCancelRequestRequest, DummyResponse> httpclient = new WebServiceClient<DriverCancelRequestRequest, DummyResponse>(this, request, HttpCallVerb.PUT, DummyResponse.class);
		  
		  // apiUrl is joined without a separator, so it must end with one.
		  String url = apiUrl + "DriverCancelBookingTransaction";
		  
		  httpclient.execute(url);
	  }
	  
		/**
		 * Called from WebServiceClient.onPostExecute, so listeners run on the main thread. The
		 * response is passed on unchecked.
		 */
		@Override
	    public void onApiRequestActionComplete(ApiResponse<DummyResponse> response) {
	    	
			this.response = response;
			fireEvent();
	    }
	
}
