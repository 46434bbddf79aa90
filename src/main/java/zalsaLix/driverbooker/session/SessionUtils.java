/*
 * Builds, caches, stores and clears the driver session. init turns a validation response into a
 * Session with a generated API token and makes it the application-wide session. It also persists
 * the session as JSON under the "session" preference key and tags crash reports with the driver.
 * getSession reads the in-memory session first and falls back to that stored JSON.
 */
package zalsaLix.driverbooker.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import ee.zalsalix.driver.api.GsonProvider;

import zalsaLix.ApiRequest.Objects.DriverInfo;
import zalsaLix.ApiRequest.Objects.DriverValidationResponse;
import zalsaLix.driver.DriverApplication;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.api.ApiServiceTokenHelper;

public class SessionUtils {

    public static Session init(DriverValidationResponse driverValidationResponse, Context context) {
        int userId = driverValidationResponse.UserValidation.UserId;

        // The token helper is built from the modulus and exponent string resources.
        ApiServiceTokenHelper tokenHelper = new ApiServiceTokenHelper(
                context.getResources().getString(R.string.modulus),
                context.getResources().getString(R.string.exponent)
        );
        // If token generation throws, the error is logged and the session is still created with a
        // null token.
        String token = null;
        try {
            token = tokenHelper.GenerateToken(userId, driverValidationResponse.UserValidation.ApiToken);
        } catch (Exception e) {
            Log.e(SessionUtils.class.getSimpleName(), "Error generating token.", e);
        }
        Session session = Session.init(driverValidationResponse, token);
        // Set in memory before persisting, so getSession returns it without reading preferences.
        DriverApplication.setSession(session);
        persistSession(session, context);

        logUser(userId, session.getDriverInfo(), context);

        return session;
    }

    /**
     * Crash reports get the numeric user id and, as the email, the value stored under the
     * "username" preference. For a known driver they also get a name shaped like "First Last;
     * callsign: X".
     */
    private static void logUser(int userId, DriverInfo driverInfo, Context context) {
        Crashlytics.setUserIdentifier(String.valueOf(userId));
        Crashlytics.setUserEmail(PreferenceManager.getDefaultSharedPreferences(context).getString("username", null));

        if(driverInfo != null) {
            String userIdentifier = driverInfo.FirstName + " " + driverInfo.LastName;
            if (driverInfo.CallSign != null) {
                userIdentifier += "; callsign: " + driverInfo.CallSign.Name;
            }
            Crashlytics.setUserName(userIdentifier);
        }
    }

    /**
     * A session loaded from preferences is not put back into DriverApplication, so each call on
     * that path parses the JSON again. When nothing is stored, Gson returns null for the null
     * string.
     */
    public static Session getSession(Context context) {
        Session session = null;
        if(DriverApplication.getInstance().getSession() != null) {
            session = DriverApplication.getInstance().getSession();
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String session_json = settings.getString("session", null);
            Gson gson = GsonProvider.getGson();
            session = gson.fromJson(session_json, Session.class);
        }

        return session;
    }

    public static void persistSession(Session session, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = GsonProvider.getGson();
        String json_session = gson.toJson(session);

        editor.putString("session", json_session);

        // commit writes synchronously, so the JSON is saved by the time the method returns.
        editor.commit();
    }

    /**
     * Only the stored copy is removed; the session held by DriverApplication stays set.
     */
    public static void deleteSession(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("session");
        editor.commit();
    }
}
