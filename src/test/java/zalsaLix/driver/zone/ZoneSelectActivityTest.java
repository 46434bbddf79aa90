/*
 * Robolectric tests of zone selection through the list fragment in ZoneSelectActivity, read row by
 * row. A zone is picked, and the tests check the stored CURRENT_ZONE_ID preference, the ZoneId on
 * driver 1's server record and the redrawn list. Picking the trailing "No zone" row leaves the
 * zone. A pick that fails for the third account leaves the preference unset. Each pick counts as
 * done once the fragment holds a different adapter instance.
 */
package zalsaLix.driver.zone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.MainActivity;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ZoneSelectActivityTest extends DriverTestCase {
    /**
     * The preference key used for the chosen zone's id.
     */
    private final String zone = Preferences.CURRENT_ZONE_ID.name();

    @Test
    public void picksAZoneFromTheMenuThenLeavesIt() throws Exception {
        signIn();
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = shadowOf(main).getOptionsMenu();
        // The zone menu item becomes visible only after the service has loaded its data, so the
        // test waits for it.
        waitFor(() -> menu.findItem(R.id.action_select_zone).isVisible());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        main.onOptionsItemSelected(menu.findItem(R.id.action_select_zone));
        Intent opened = shadowOf(app).getNextStartedActivity();
        ListFragment f = open(opened);
        // Row 0 is a plain TextView header. Each zone row reads as "name drivers wait".
        assertEquals(Arrays.asList("Zone Drivers Wait, min", "Old Town 1 6", "Airport 1 12"), rows(f));
        ListAdapter before = f.getListAdapter();
        // Position 2 is Airport, counting the header as 0.
        f.getListView().performItemClick(null, 2, 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Waiting for a new adapter as well as the preference makes sure the list has been rebuilt
        // after the pick.
        waitFor(() -> f.getListAdapter() != before && prefs.getInt(zone, -1) == 2);
        assertEquals(2, driver(1).get("ZoneId").getAsInt());
        // Joining adds this driver to Airport's count, and a "No zone" row is appended.
        assertEquals(Arrays.asList("Zone Drivers Wait, min", "Old Town 1 6", "Airport 2 24", "No zone"), rows(f));
        View airport = f.getListAdapter().getView(2, null, f.getListView());
        // The joined zone's row gets the selected-zone background colour.
        assertEquals(app.getColor(R.color.selected_zone_bg), ((ColorDrawable) airport.getBackground()).getColor());
        // Position 3 is "No zone". Leaving removes the preference and that row, so three rows
        // remain.
        f.getListView().performItemClick(null, 3, 3);
        waitFor(() -> !prefs.contains(zone) && f.getListAdapter().getCount() == 3);
        assertFalse(driver(1).has("ZoneId"));
    }

    @Test
    public void failedPickIsNotStored() throws Exception {
        signIn("driver3@example.com", "secret3");
        waitFor(() -> SessionUtils.getSession(app) != null);
        // The activity is opened directly, without the main screen or the service.
        ListFragment f = open(new Intent(app, ZoneSelectActivity.class));
        ListAdapter before = f.getListAdapter();
        f.getListView().performItemClick(null, 1, 1);
        waitFor(() -> f.getListAdapter() != before);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(zone));
    }

    private static ListFragment open(Intent intent) throws Exception {
        ListFragment f = (ListFragment) Robolectric.buildActivity(ZoneSelectActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.zone_select_container);
        // The adapter is set once the zone list arrives, which happens after setup returns.
        waitFor(() -> f.getListAdapter() != null);
        return f;
    }

    private static List<String> rows(ListFragment f) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < f.getListAdapter().getCount(); i++) {
            View v = f.getListAdapter().getView(i, null, f.getListView());
            // Header rows are TextViews. Zone rows are composite views joined from three labels.
            r.add(v instanceof TextView ? ((TextView) v).getText().toString() : text(v, R.id.zone_name) + " "
                    + text(v, R.id.drivers_count) + " " + text(v, R.id.estimated_time));
        }
        return r;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
