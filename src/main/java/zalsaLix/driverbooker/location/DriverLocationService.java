/*
 * Sends a driver's current coordinates to the server as a PUT on the driver-location endpoint.
 * updateLocation builds the request metadata and wraps a DriverLocationRequest body in an
 * ApiRequest. It then adds that request to the shared Volley queue, so the call returns at once
 * and the response arrives asynchronously.
 */
package zalsaLix.driverbooker.location;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;

import ee.zalsalix.driver.api.ApiRequest;
import ee.zalsalix.driver.api.RequestMetadata;
import ee.zalsalix.driver.api.ResponseListener;

import zalsaLix.driver.VolleySingleton;
import zalsaLix.driverbooker.api.ApiService;

public class DriverLocationService {
    public void updateLocation(Location location, Integer driverId, final Context context) {

        // Without a location or a driver id there is nothing to send, so no request is queued.
        if (location == null || driverId == null) {
            return;
        }

        final RequestMetadata requestMetadata = new RequestMetadata(ApiService.UPDATE_DRIVER_LOCATION)
                .method(Request.Method.PUT)
                .array(false);

        DriverLocationRequest requestBody = new DriverLocationRequest(driverId, location);
        // The listener only supplies the request path and this call's context; no response
        // handling is overridden here.
        ApiRequest apiRequest = new ApiRequest(requestMetadata, requestBody, context, new ResponseListener<Object>() {

            @Override
            protected String getRequestPath() {
                return requestMetadata.getPath();
            }

            @Override
            protected Context getContext() {
                return context;
            }
        });

        VolleySingleton.getInstance(context).addToRequestQueue(apiRequest);
    }

}
