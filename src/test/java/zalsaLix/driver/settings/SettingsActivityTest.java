/*
 * Robolectric tests of the settings screen, run with a signed-in driver and, in two tests, the
 * background service started. The fields are filled in and confirmed with the OK button. The first
 * test follows the new working radius to driver 1's server record, to the session and to the order
 * count on the main screen, and follows the prices to the default shared preferences. The other
 * tests cover an empty radius and an account whose radius is set by the operator. The helpers read
 * the orders tab title and an EditText's text.
 */
package zalsaLix.driver.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.MainActivity;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends DriverTestCase {

    @Test
    public void savesRadiusToServerRefreshesOrdersAndStoresPrices() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A minimum price of 4 is stored up front, so the screen must show it as "4.0". The
        // comma-typed "4,5" entered later leaves the key absent rather than stored.
        prefs.edit().putFloat(Preferences.MIN_PRICE.name(), 4f).commit();
        Session session = signIn();
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three orders are listed before the radius changes, so the later drop to one shows the
        // list was fetched again with the new radius.
        waitFor(() -> orders(main).equals("Orders (3)"));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The driver's GPS position has to reach the server record before the settings screen is
        // opened.
        shadowOf(lm).simulateLocation(gps(59.4372, 24.7453));
        waitFor(() -> driver(1).has("Latitude"));
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Item 3 of the drawer starts SettingsActivity, and the activity is built from the intent
        // that started returns for that class.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
        assertEquals("10", text(settings, R.id.settingsWorkingRadius));
        assertEquals("4.0", text(settings, R.id.settingsMinimumPrice));
        ((EditText) settings.findViewById(R.id.settingsWorkingRadius)).setText("1");
        ((EditText) settings.findViewById(R.id.settingsKmPrice)).setText("0.9");
        ((EditText) settings.findViewById(R.id.settingsStartingPrice)).setText("2.5");
        ((EditText) settings.findViewById(R.id.settingsMinimumPrice)).setText("4,5");
        // Confirming sends the radius and writes the three price fields.
        settings.findViewById(R.id.settingsButtonOk).performClick();
        waitFor(() -> orders(main).equals("Orders (1)"));
        // The server stores the radius as RequestsFilterDistanceKm on the driver's
        // Info.Preferences object.
        waitFor(() -> driver(1).getAsJsonObject("Info").getAsJsonObject("Preferences").get("RequestsFilterDistanceKm").getAsInt() == 1);
        assertEquals(1, session.getMaxRequestDistance());
        assertEquals(0.9f, prefs.getFloat(Preferences.KM_PRICE.name(), 0), 0);
        assertEquals(2.5f, prefs.getFloat(Preferences.STARTING_PRICE.name(), 0), 0);
        // "4,5" uses a comma, and the stored minimum price is removed instead of being parsed.
        assertFalse(prefs.contains(Preferences.MIN_PRICE.name()));
    }

    @Test
    public void emptyRadiusKeepsTheRadiusAndStillSavesThePrices() throws Exception {
        Session session = signIn();
        startService();
        // Built without an intent, since no drawer click precedes it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.settingsWorkingRadius)).setText("");
        ((EditText) settings.findViewById(R.id.settingsKmPrice)).setText("0.9");
        settings.findViewById(R.id.settingsButtonOk).performClick();
        // An empty radius field leaves the earlier 10 km, yet the km price is still written.
        assertEquals(10, session.getMaxRequestDistance());
        assertEquals(0.9f, PreferenceManager.getDefaultSharedPreferences(app).getFloat(Preferences.KM_PRICE.name(), 0), 0);
    }

    @Test
    public void radiusSetByTheOperatorIsHidden() throws Exception {
        signIn("driver2@example.com", "secret2");
        // No service is started here, so the test waits until sign-in has stored the session.
        waitFor(() -> SessionUtils.getSession(app) != null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For this account the radius row is removed from the layout instead of being shown
        // read-only.
        assertEquals(View.GONE, settings.findViewById(R.id.workingRadiusLayout).getVisibility());
    }

    private static String orders(MainActivity main) {
        // The first tab's title carries the order count, for example "Orders (3)".
        return main.getSupportActionBar().getTabAt(0).getText().toString();
    }

    private static String text(SettingsActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }
}
