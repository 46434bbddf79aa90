/*
 * Sends a driver alert to the API. It reads the device's last known location and turns it into an
 * address, by reverse geocoding or from the raw coordinates. It then queues a PUT request on the
 * shared Volley queue. The request runs asynchronously: success shows a toast and failure is only
 * logged.
 */
package zalsaLix.driverbooker.alert;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.maps.model.LatLng;

import ee.zalsalix.driver.api.ApiRequest;
import ee.zalsalix.driver.api.ApiResponseListener;
import ee.zalsalix.driver.api.RequestMetadata;

import zalsaLix.driver.VolleySingleton;
import zalsaLix.driver.geocoder.GoogleGeocoder;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.location.LocationUtil;

public class DriverAlertService {

    public void sendAlert(final int driverId, final Context context) {
        // The body is built on the calling thread, including the reverse geocoding call, before
        // anything is queued.
        final DriverAlertRequest alertRequest = prepareRequest(driverId, context);

        RequestMetadata requestMetadata = new RequestMetadata(ApiService.DRIVER_ALERT)
                .method(Request.Method.PUT).array(false);

        ApiResponseListener<Object> responseListener = new ApiResponseListener<Object>() {
            @Override public void onErrorResponse(VolleyError error) {
                // Volley leaves networkResponse null when no HTTP response arrived, for example on
                // a timeout or with no connection, so the error itself is logged instead of a
                // response body.
                String errorData = error.networkResponse != null
                        ? new String(error.networkResponse.data) : String.valueOf(error);
                Log.d(DriverAlertService.class.getSimpleName(), "Error sending driver alert: " + errorData);
            }

            @Override public void onResponse(Object response) {
                Toast.makeText(context, "request sent", Toast.LENGTH_LONG).show();
            }
        };

        ApiRequest request = new ApiRequest(requestMetadata, alertRequest, context, responseListener);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    private DriverAlertRequest prepareRequest(int driverId, Context context) {
        // Address stays null when no last known location exists, so the alert is still sent with
        // only the driver id.
        String address = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        Location location = LocationUtil.getLastKnownLocation(locationManager);

        if (location != null) {//if location is known try reverseGeocoding
             LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
             address = new GoogleGeocoder().reverseGeocode(latLng, context);

            if (address == null) {//if reverseGeocoding failed send coords as address
                // The fallback joins latitude and longitude with one space, e.g. 12.5 and 34.25
                // become "12.5 34.25".
                address = location.getLatitude() + " " + location.getLongitude();
            }
        }

        return new DriverAlertRequest(driverId, address);
    }

}
