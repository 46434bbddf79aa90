/*
 * Wraps the zone endpoints of the service: listing the zones a driver can use, and marking the
 * driver as arriving in or leaving a zone. Each call reads the session for the token and user id,
 * then runs an async WebServiceClient. The current zone id is kept in default SharedPreferences
 * under CURRENT_ZONE_ID. The arrival listener writes it and the leave listener removes it, in both
 * cases only on a successful reply. removeDriverFromZone reads it to decide whether there is
 * anything to leave.
 */
package zalsaLix.driverbooker.api.zone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyGetRequest;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import zalsaLix.ApiRequest.Objects.DriverZoneRequest;
import zalsaLix.ApiRequest.Objects.Zone;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

/**
 * A helper class that provides methods for interacting with zone parts of the api service.
 */
public class ZoneApiHelper {

    /**
     * The reply goes straight to the caller's listener as an array of zones. The driver id travels
     * in the query string and the token in AuthorizationToken. With no session only a log entry is
     * made, and the listener is never called.
     */
    public static void getAvailableZones(String apiUrl, WebServiceListener<Zone[]> listener, Context context) {
        DummyGetRequest request = new DummyGetRequest(false, true);
        Session session = SessionUtils.getSession(context);
        if(session == null){
            Log.e("zalsalix/session", "Session is null when trying to get available zones");
        }
        else{
            request.AuthorizationToken = session.getToken();
            WebServiceClient<DummyGetRequest, Zone[]> client = new WebServiceClient<>(listener, request, HttpCallVerb.GET, Zone[].class);
            client.execute(buildZoneApiServiceUrl(apiUrl, ApiService.AVAILABLE_ZONES, true, session));
        }
    }

    /**
     * Sends a PUT with the user id, zone id and token. The zone id is stored locally only after
     * the server accepts it. The listener, which may be null, runs after either outcome of the
     * request, but not at all when the session is missing.
     */
    public static void assignDriverToZone(String apiUrl, int zoneId, Context context, ZoneOperationListener listener) {
        Session session = SessionUtils.getSession(context);
        if(session == null){
            Log.e("zalsalix/session", "Session is null when trying to get assign driver to zone");
        }else{
            DriverZoneRequest request = new DriverZoneRequest(session.getUserId(), zoneId, session.getToken());
            WebServiceClient<DriverZoneRequest, DummyResponse> client = new WebServiceClient<DriverZoneRequest, DummyResponse>(
                    new DriverArrivedToZoneRequestListener(context, zoneId, listener), request, HttpCallVerb.PUT, DummyResponse.class);
            client.execute(buildZoneApiServiceUrl(apiUrl, ApiService.DRIVER_ARRIVED_TO_ZONE, false, session));
        }
    }

    /**
     * Returns early without calling the listener when no zone is stored or no session exists. The
     * zone id sent is the one read from preferences, so the server learns which zone is being
     * left.
     */
    public static void removeDriverFromZone(String apiUrl, Context context, ZoneOperationListener listener) {
        if(!isDriverAssignedToZone(PreferenceManager.getDefaultSharedPreferences(context))){
            return;
        }

        int zoneId = getCurrentZoneId(PreferenceManager.getDefaultSharedPreferences(context));

        Session session = SessionUtils.getSession(context);
        if(session == null){
            Log.e("zalsalix/session", "Session is null when trying to remove driver from zone");
            return;
        }
        DriverZoneRequest request = new DriverZoneRequest(session.getUserId(), zoneId, session.getToken());
        WebServiceClient<DriverZoneRequest, DummyResponse> client = new WebServiceClient<DriverZoneRequest, DummyResponse>(
                new DriverLeftZoneRequestListener(context,listener), request, HttpCallVerb.PUT, DummyResponse.class);
        String url = buildZoneApiServiceUrl(apiUrl, ApiService.DRIVER_LEFT_ZONE, false, session);
        client.execute(url);
    }

    /**
     * Only -1 counts as unassigned. Example: a stored 3 gives true, and a missing key falls back
     * to CURRENT_ZONE_ID's default value.
     */
    public static boolean isDriverAssignedToZone(SharedPreferences sharedPrefs) {
        return getCurrentZoneId(sharedPrefs) != -1;
    }

    private static int getCurrentZoneId(SharedPreferences sharedPrefs) {
        return sharedPrefs.getInt(Preferences.CURRENT_ZONE_ID.name(), Preferences.CURRENT_ZONE_ID.defaultInt());
    }

    /**
     * Example: with addDriverId true and user id 42, the result is apiUrl + path + "?driverId=42".
     * No separator or escaping is added.
     */
    private static String buildZoneApiServiceUrl(String apiUrl, ApiService service, boolean addDriverId, Session session) {
        String url = apiUrl;
        url += service.getPath();
        if(addDriverId) {
            url += "?driverId=" + session.getUserId();
        }
        return url;
    }

    public static interface ZoneOperationListener {
        public void onOperationComplete();
    }

    /**
     * On success the zone id is written with commit(), which is synchronous, so
     * isDriverAssignedToZone already sees it when the caller's callback runs.
     */
    private static class DriverArrivedToZoneRequestListener implements WebServiceListener<DummyResponse> {
        private final Context context;
        private final int zoneId;
        private final ZoneOperationListener listener;
        public DriverArrivedToZoneRequestListener(Context context, int zoneId, ZoneOperationListener listener) {
            this.context = context;
            this.zoneId = zoneId;
            this.listener = listener;
        }
        @Override
        public void onApiRequestActionComplete(ApiResponse<DummyResponse> reponse) {
            if(reponse.isSuccessful()) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt(Preferences.CURRENT_ZONE_ID.name(), zoneId);
                editor.commit();
            }
            if(listener != null) {
                listener.onOperationComplete();
            }
        }
    }

    /**
     * On success the key is removed, so getCurrentZoneId falls back to the default. After a failed
     * reply the stored zone stays as it was.
     */
    private static class DriverLeftZoneRequestListener implements WebServiceListener<DummyResponse> {
        private final Context context;
        private final ZoneOperationListener listener;
        public DriverLeftZoneRequestListener(Context context, ZoneOperationListener listener) {
            this.context = context;
            this.listener = listener;
        }
        @Override
        public void onApiRequestActionComplete(ApiResponse<DummyResponse> reponse) {
            if(reponse.isSuccessful()) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove(Preferences.CURRENT_ZONE_ID.name());
                editor.commit();
            }
            if(listener != null) {
                listener.onOperationComplete();
            }
        }
    }
}
