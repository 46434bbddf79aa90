/*
 * Describes the GET that loads a request list. The path is the service name followed by the driver
 * id and, when asked, the session's maximum distance as query parameters. The response is read as
 * an array of ClientRequest.
 */
package zalsaLix.driverbooker.api.request;

import com.android.volley.Request;

import ee.zalsalix.driver.api.ApiRequestMetadata;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.session.Session;

public class ClientRequestMetadata implements ApiRequestMetadata {
    
    private static final String PARAM__DRIVER_ID = "driverid";
    private static final String PARAM__DISTANCE_KM = "distanceKm";
    
    private final Session session;
    private final ApiService apiService;
    private final boolean applyDistanceFilter;
    
    public ClientRequestMetadata(Session session, ApiService apiService, boolean applyDistanceFilter) {
        this.session = session;
        this.apiService = apiService;
        this.applyDistanceFilter = applyDistanceFilter;
    }
    
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getPath() {
        String path = apiService.getPath();
        // For example, TAKE_REQUEST for user 7 gives DriverTakeOperatorRequest?driverid=7; the
        // filter then appends &distanceKm= plus the session's maximum distance.
        path += ("?" + PARAM__DRIVER_ID + "=" + session.getUserId());
        if(applyDistanceFilter){
            path += ("&" + PARAM__DISTANCE_KM + "=" + session.getMaxRequestDistance());
        }
        return path;
    }

    @Override
    public Class getResponseClass() {
        return ClientRequest.class;
    }

    @Override
    public boolean isArray() {
        // True makes the response parse as a list, matching the List<ClientRequest> listener in
        // BaseRequestListService.
        return true;
    }
}
