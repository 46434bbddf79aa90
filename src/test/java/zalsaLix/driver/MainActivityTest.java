/*
 * Tests MainActivity's drawer against the local test server, clicking each item by its label. It
 * covers log out, adding credit, the live SignalR log and the header with the driver's details.
 * The main helper signs driver 1 in and starts the service only when no session is stored, so one
 * test can open several main screens on one session.
 */
package zalsaLix.driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalsaLix.driverbooker.hub.debug.SignalrDebugActivity;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends DriverTestCase {

    @Test
    public void logOutLeavesTheZoneStopsTheServiceGoesOfflineAndDeletesTheSession() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final String zone = Preferences.CURRENT_ZONE_ID.name();
        MainActivity main = main();
        // The zone is set after the screen opens, so log out has a zone to leave.
        prefs.edit().putInt(zone, 1).commit();
        click(main, "Log out");
        // The offline flag and the dropped key both come from asynchronous replies, so they are
        // polled together.
        waitFor(() -> !driver(1).get("Online").getAsBoolean() && !prefs.contains(zone));
        assertFalse(prefs.contains("session"));
        // Log out must have stopped the background service and finished the screen.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void addCreditOpensThePaymentPageOnlyForADriverWithAGateway() throws Exception {
        click(main(), "Add credit");
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The payment page URL carries the driver id as a query parameter.
        assertEquals("http://localhost:8085/payment?driverId=1", pay.getDataString());
        // Signing driver 3 in replaces the first session; the wait is on the stored user id.
        signIn("driver3@example.com", "secret3");
        waitFor(() -> SessionUtils.getSession(app).getUserId() == 3);
        // Driver 3's list has no Add credit item; index 0 is the header, which reads as Driver.
        assertEquals(Arrays.asList("Driver", "Archive", "Settings", "Log out", "SignalR Debug"), labels(main()));
    }

    @Test
    public void signalrDebugShowsHubLogLinesLiveWithLevelAndTime() throws Exception {
        click(main(), "SignalR Debug");
        Intent debug = shadowOf(app).getNextStartedActivity();
        ActivityController<SignalrDebugActivity> screen = Robolectric.buildActivity(SignalrDebugActivity.class, debug).setup();
        final ListView lines = screen.get().getListView();
        // The list fills as hub log lines come in, so the test waits for the first one.
        waitFor(() -> lines.getAdapter().getCount() > 0);
        String line = text(lines.getAdapter().getView(0, null, lines), R.id.debug_line);
        // Destroyed before the assertion, so the screen is torn down even if the match fails.
        screen.destroy();
        // A line must be a level letter, a time as HH:MM:SS and then the message, all joined by
        // colons.
        assertTrue(line, line.matches("[CEWIV]:\\d\\d:\\d\\d:\\d\\d:.+"));
    }

    @Test
    public void drawerHeaderShowsDriverNameCallSignAndBalanceAndRowsKeepTheirOwnViews() throws Exception {
        ListView drawer = (ListView) main().findViewById(R.id.left_drawer);
        // Position 0 is the header, built from the session's driver details.
        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Ann Tamm", text(header, R.id.driverName));
        assertEquals("A12", text(header, R.id.callSign));
        assertEquals("25.5", text(header, R.id.balance));
        // rows not yet drawn may be handed a view that the list got for another row
        drawer = (ListView) Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.left_drawer);
        // Row 2 is offered the header's view and row 3 then gets row 2's view; row 2's view must
        // still read Archive, so neither call may overwrite another row's view.
        View archive = drawer.getAdapter().getView(2, drawer.getAdapter().getView(0, null, drawer), drawer);
        drawer.getAdapter().getView(3, archive, drawer);
        assertEquals("Archive", ((TextView) archive).getText().toString());
    }

    private MainActivity main() throws Exception {
        // Signs in and starts the service only once per test; later calls reuse the stored
        // session.
        if (SessionUtils.getSession(app) == null) {
            signIn();
            startService();
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> labels(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            labels.add(drawer.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    private static void click(MainActivity main, String label) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        int i = labels(main).indexOf(label);
        // Index 0 is the header, so a label must sit at 1 or later; a missing label gives -1 and
        // also fails.
        assertTrue(label, i > 0);
        // The position is passed as the item id as well.
        drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
