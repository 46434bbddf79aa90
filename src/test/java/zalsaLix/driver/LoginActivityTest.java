/*
 * Covers sign-in through the real LoginActivity against the local test server. Success stores a
 * session, starts BackgroundService and opens MainActivity, and a wrong password shows the
 * server's text. A driver with a taken ride gets that ride's screen above the main screen. An
 * empty email, a short password or no network stops the sign-in before any reply.
 */
package zalsaLix.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import zalsaLix.driver.request.TaxiArrivedActivity;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends DriverTestCase {

    @Test
    public void signInStoresTheSessionGoesOnlineAndOpensTheMainScreen() throws Exception {
        Session session = signIn();

        assertEquals(1, session.getUserId());
        // Each getNext call takes the oldest intent not yet read, so this checks the first service
        // started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final LoginActivity login = signIn("driver@example.com", "wrong-password");
        // The error text is set only when the server's reply reaches the main looper, so the test
        // polls for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) login.findViewById(R.id.errorMsg)).length() > 0;
            }
        });
        // The message comes from the server's reply, not from the local field checks.
        assertEquals("Invalid email or password", ((TextView) login.findViewById(R.id.errorMsg)).getText().toString());
    }

    @Test
    public void takenRideOpensOnTopTheEmailIsSavedButNotThePasswordAndTheStoredZoneIsLeft() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final String zone = Preferences.CURRENT_ZONE_ID.name();
        // A zone id left stored before sign-in; signing in must leave that zone on the server and
        // drop the key.
        prefs.edit().putInt(zone, 2).commit();
        signIn("driver2@example.com", "secret2");
        // All three must hold together: driver 2 is online, has no zone on the server and the key
        // is gone.
        waitFor(() -> driver(2).has("Online") && !driver(2).has("ZoneId") && !prefs.contains(zone));

        // The taken ride's screen is started before the main screen, so it ends up on top.
        assertEquals(TaxiArrivedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The session keeps the taken booking as its selected request.
        assertEquals(106, SessionUtils.getSession(app).getSelectedRequest().BookingTransactionId);
        assertEquals("driver2@example.com", prefs.getString("username", null));
        // The email is kept for the next launch; no password key is written.
        assertFalse(prefs.contains("password"));
    }

    @Test
    public void emptyFieldShortPasswordAndNoNetworkStopTheSignIn() throws Exception {
        // These cases are refused locally and set their error at once, so no wait is needed.
        LoginActivity login = signIn("", "secret1");
        assertEquals(app.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        login = signIn("driver@example.com", "abc");
        assertEquals(app.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
        // With no active network the third attempt must stop before any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login = signIn("driver@example.com", "secret1");
        assertEquals("No Internet connection", ((TextView) login.findViewById(R.id.errorMsg)).getText().toString());
    }
}
