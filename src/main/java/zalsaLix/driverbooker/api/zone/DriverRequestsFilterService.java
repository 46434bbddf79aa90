/*
 * Sends the driver's requests-filter distance to the service as an authenticated PUT.
 * updateDistance reads the session for the user id and token, builds the request body, appends the
 * filter-distance path to the given base URL and hands the call to a WebServiceClient, whose reply
 * goes to a private listener.
 */
package zalsaLix.driverbooker.api.zone;

import android.content.Context;
import android.util.Log;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import zalsaLix.ApiRequest.Objects.FilterDistanceRequest;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

/**
 * Used to communicate with api service in regards to requests filtering in the requests area.
 */
public class DriverRequestsFilterService {

    /**
     * With no session this only writes a log entry and returns, so the caller is not told the
     * update was skipped. The distance is sent as given, with no range check here.
     */
    public static void updateDistance(String apiUrl, int distance, Context context) {
        Session session = SessionUtils.getSession(context);
        if(session == null){
            Log.e("zalsalix/session", "Session is null when trying to update request filter distance");
        }else{
            FilterDistanceRequest request = new FilterDistanceRequest(session.getUserId(), distance, session.getToken());
            WebServiceClient<FilterDistanceRequest, DummyResponse> client = new WebServiceClient<FilterDistanceRequest, DummyResponse>(
                    new FilterDistanceRequestListener(context), request, HttpCallVerb.PUT, DummyResponse.class);
            // Plain concatenation with no separator added, so apiUrl and the service path must fit
            // together as given.
            String url = apiUrl + ApiService.DRIVER_REQUESTS_FILTER_DISTANCE.getPath();
            client.execute(url);
        }
    }

    private static class FilterDistanceRequestListener implements WebServiceListener<DummyResponse> {
        private final Context context;
        public FilterDistanceRequestListener(Context context){
            this.context = context;
        }
        @Override
        public void onApiRequestActionComplete(ApiResponse<DummyResponse> reponse) {
            if(reponse.isSuccessful()){
            }
        }
    }
}
