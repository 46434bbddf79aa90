/*
 * Fetches client requests for the logged-in driver over the API: either one request by id, or the
 * list of requests the driver has taken. Both methods read the driver id from the stored session
 * and give up with a log entry when there is none. Otherwise they queue the call on the shared
 * Volley queue, which hands the parsed result to the caller's listener.
 */
package zalsaLix.driverbooker.api.request;

import android.content.Context;
import android.util.Log;

import ee.zalsalix.driver.api.ApiRequest;
import ee.zalsalix.driver.api.ApiResponseListener;
import ee.zalsalix.driver.api.RequestMetadata;

import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.VolleySingleton;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

public class RequestService {

    private static final String PARAM__DRIVER_ID = "driverid";
    private static final String PARAM__REQUEST_ID = "requestId";

    public void getSingleClientRequest(Context context, int requestId, ApiResponseListener<ClientRequest> responseListener) {
        Session session = SessionUtils.getSession(context);
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when trying to get single client request");
            // With no session, the listener is never called, so the caller receives neither a
            // response nor an error.
            return;
        }

        int driverId = session.getUserId();
        // array(false) marks a single-object response; driverid and requestId pick the driver and
        // the transaction.
        RequestMetadata requestMetadata = new RequestMetadata(ApiService.GET_REQUEST).array(false).param(PARAM__DRIVER_ID, driverId).
                param(PARAM__REQUEST_ID, requestId);
        ApiRequest apiRequest = new ApiRequest(requestMetadata, context, responseListener);
        VolleySingleton.getInstance(context).addToRequestQueue(apiRequest);
    }

    public void getTakenClientRequests(Context context, ApiResponseListener<List<ClientRequest>> responseListener) {
        Session session = SessionUtils.getSession(context);
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when trying to get taken client request");
            return;
        }

        int driverId = session.getUserId();

        // array is left at RequestMetadata's default here, unlike the single-request call.
        RequestMetadata requestMetadata = new RequestMetadata(ApiService.DRIVER_TAKEN_TRANSACTIONS).param(PARAM__DRIVER_ID, driverId);
        ApiRequest apiRequest = new ApiRequest(requestMetadata, context, responseListener);
        VolleySingleton.getInstance(context).addToRequestQueue(apiRequest);
    }
}
