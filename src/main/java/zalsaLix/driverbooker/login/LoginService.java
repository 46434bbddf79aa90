/*
 * Drives the driver's login and logout against the server. login sends a PUT to the zone API's
 * UserLoggedIn endpoint, authorised with the bearer token. logout removes the driver from its
 * zone, shuts down the shared services and stops BackgroundService. It then optionally returns to
 * LoginActivity, sends UserLoggedOut and deletes the stored session. Both server calls use
 * WebServiceClient with a dummy request that carries only the authorization token.
 */
package zalsaLix.driverbooker.login;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ee.zalsalix.core.ApiRequest.DummyGetRequest;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import zalsaLix.driver.LoginActivity;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.ApiHelpers.EmptyWebserviceListener;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.api.zone.ZoneApiHelper;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

public class LoginService {

    public static void login(int driverId, String bearerToken, String zoneApiUrl, WebServiceListener<DummyResponse> listener) {

        DummyGetRequest request = prepareRequest(bearerToken);

        WebServiceClient<DummyGetRequest, DummyResponse> httpclient
                = new WebServiceClient<>(listener, request, HttpCallVerb.PUT, DummyResponse.class);

        httpclient.execute(getUrl(true, driverId, zoneApiUrl));


    }

    public static void logout(final Context context, boolean redirectToLogin){
        String url = context.getString(R.string.ApiUrl);
        // The zone removal uses the ApiUrl resource as its base and passes no listener, so its
        // result is not observed.
        ZoneApiHelper.removeDriverFromZone(url, context, null);
        SingletonServiceFactory.shutdown();

        Intent serviceIntent = new Intent(context, BackgroundService.class);
        context.stopService(serviceIntent);

        if (redirectToLogin) {
            LoginService.startLoginActivity(context);
        }
        // logoutOnServer reads the stored session for the token and user id, so it has to run
        // before deleteSession below.
        LoginService.logoutOnServer(context);

        SessionUtils.deleteSession(context);
    }

    private static void logoutOnServer(final Context context) {
        String url = context.getString(R.string.ApiUrl);
        Session session = SessionUtils.getSession(context);

        // If for whatever reason Session is null,
        // we have no choice, but to not log out of server
        if (session == null) {
            Log.e("zalsalix/session","Session is null when trying to logout on server");
            return;
        }

        DummyGetRequest request = prepareRequest(session.getToken());

        WebServiceClient<DummyGetRequest, DummyResponse> httpclient
                = new WebServiceClient<>(new EmptyWebserviceListener(), request, HttpCallVerb.PUT, DummyResponse.class);

        // Unlike login, the base URL comes from the ApiUrl resource and the id is the session's
        // user id.
        httpclient.execute(getUrl(false, session.getUserId(), url));
    }

    private static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TOP finishes any activities above an existing LoginActivity in the task and brings
        // that one to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private static String getUrl(boolean login, int driverId, String zoneApiUrl){

        String endpoint = login ? "UserLoggedIn" : "UserLoggedOut";
        // The role parameter is always 2 for both login and logout calls.
        int role = 2;
        String parameters = "userid=" + driverId + "&role=" + role;

        // Plain concatenation, so zoneApiUrl must already end with a separator. Example: base
        // "B/", login true, id 42 gives "B/UserLoggedIn?userid=42&role=2".
        return zoneApiUrl + endpoint + "?" + parameters;
    }

    private static DummyGetRequest prepareRequest(String bearerToken) {
        DummyGetRequest request = new DummyGetRequest(true, true);
        request.AuthorizationToken = bearerToken;
        return request;
    }


}
