/*
 * Drives the zone picker against the signed-in driver. Once the driver's record shows Online, it
 * fetches the available zones from the API and waits for both of them. It then opens the dialog
 * and picks an item by clicking the list and pressing OK. The first pass expects position 0 ("No
 * zone") to be checked and the zones to be listed after it in API order, and picking "Airport" at
 * position 2 stores zone id 2 in preferences and on the driver record. The second pass expects
 * position 2 to be checked, and choosing "No zone" stores -1 and removes ZoneId.
 */
package zalsaLix.driverbooker.ui.zone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalsaLix.ApiRequest.Objects.Zone;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.LoginActivity;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.api.zone.ZoneApiHelper;
import zalsaLix.driverbooker.preferences.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ZoneSelectHandlerTest extends DriverTestCase {
    private ListView list;

    @Test
    public void dialogOffersNoZoneFirstAndOkAssignsThenLeaves() throws Exception {
        LoginActivity host = signIn("driver@example.com", "secret1");
        List<Zone> zones = new ArrayList<>();
        waitFor(() -> driver(1).has("Online"));
        ZoneApiHelper.getAvailableZones(app.getString(R.string.ApiUrl), r -> zones.addAll(Arrays.asList(r.responseObject)), host);
        waitFor(() -> zones.size() == 2);
        assertEquals(0, choose(host, zones, 2));
        assertEquals(Arrays.asList("No zone", "Old Town", "Airport"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        waitFor(() -> stored() == 2);
        assertEquals(2, driver(1).get("ZoneId").getAsInt());
        assertEquals(2, choose(host, zones, 0));
        waitFor(() -> stored() == -1);
        assertFalse(driver(1).has("ZoneId"));
    }

    private int stored() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(Preferences.CURRENT_ZONE_ID.name(), -1);
    }

    /**
     * Returns the position that was checked when the dialog opened, before the click changes it.
     * Keeps the ListView in a field so the test can read the item labels afterwards.
     */
    private int choose(LoginActivity host, List<Zone> zones, int item) {
        new ZoneSelectHandler(host, zones).selectZone();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        list = dialog.getListView();
        int preselected = list.getCheckedItemPosition();
        list.performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return preselected;
    }
}
