/*
 * Checks a driver's email and password hash against the API and broadcasts the outcome.
 * validateDriver sends both in the body of a PUT to the DriverValidation endpoint through a
 * WebServiceClient. When the task completes, onApiRequestActionComplete keeps the response, and
 * fireEvent hands it to a snapshot of the registered listeners.
 */
package zalsaLix.driverbooker.ApiHelpers;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zalsaLix.ApiRequest.Objects.DriverValidationRequest;
import zalsaLix.ApiRequest.Objects.DriverValidationResponse;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;

public class DriverValidationService implements WebServiceListener<DriverValidationResponse> {
	
	  private ApiResponse<DriverValidationResponse> response;
	  
	  /**
	   * Raw list of DriverValidationListener entries; duplicates are kept, so double registration
	   * means double delivery.
	   */
	  private List _listeners = new ArrayList();

	  public synchronized void addEventListener(DriverValidationListener listener)  {
	    _listeners.add(listener);
	    }

	  public synchronized void removeEventListener(DriverValidationListener listener)   {
	    _listeners.remove(listener);
	    }

	  /**
	   * Synchronized with add and remove; a copy is iterated, so a listener may remove itself
	   * inside its callback.
	   */
	  private synchronized void fireEvent() {
		 
		DriverValidationEvent event = new DriverValidationEvent(this);
		event.response = response;
	    
	    Iterator i = new ArrayList(_listeners).iterator();
	    
	    while(i.hasNext())  {
	      ((DriverValidationListener) i.next()).handleDriverValidationEvent(event);
	      }
	    
	    }

	  //Application specific
	  public void validateDriver(String email, String passwordhash, String apiUrl){
		  
		  // The caller supplies an already hashed password, and this method passes it on
		  // unchanged.
		  DriverValidationRequest request = new DriverValidationRequest(email, passwordhash);
			  
	  	  WebServiceClient<DriverValidationRequest, DriverValidationResponse> httpclientDriverValidation = new WebServiceClient<DriverValidationRequest, DriverValidationResponse>(this, request, HttpCallVerb.PUT, DriverValidationResponse.class);
		
	  	  // apiUrl is joined without a separator, so it must end with one.
	  	  String url = apiUrl + "DriverValidation";
		
		  httpclientDriverValidation.execute(url);
		
	  }
	  
		/**
		 * Runs from WebServiceClient.onPostExecute on the main thread; the response is stored and
		 * passed on unchecked.
		 */
		@Override
	    public void onApiRequestActionComplete(ApiResponse<DriverValidationResponse> response) {
	    	
			this.response = response;
			fireEvent();
	    }
	
}
