/*
 * Drives the street-client flow under Robolectric. The driver signs in, the running background
 * service gets a simulated GPS position, and choosing busy books a street client there and opens
 * the busy map. The meter shows the starting price from settings, and choosing available finishes
 * the map and sets the booking's status to 4. A second test removes the session and expects both
 * status changes to close their dialog.
 */
package zalsaLix.driver;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DriverBusyMapActivityTest extends DriverTestCase {

    @Test
    public void streetClientIsBookedAtTheFixMeteredFromSettingsAndDroppedOff() throws Exception {
        signIn();
        // The price is stored as a float under the enum's name; 3.5 must appear on the meter as
        // 3.50.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat(Preferences.STARTING_PRICE.name(), 3.5f).commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startService();
        // GPS is enabled and the service started before the position is simulated, so the position
        // arrives while the service runs.
        shadowOf(lm).simulateLocation(gps(59.4301, 24.7512));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same connected network can be restored after the offline attempt.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.change_status_to_busy);
        // With no active network the busy click must end at the toast.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(main).clickMenuItem(R.id.change_status_to_busy);
        final Intent[] busy = new Intent[1];
        // Started screens are drained until the busy map appears, since others may come first; the
        // reply lands on the main looper that waitFor idles.
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(DriverBusyMapActivity.class.getName())) busy[0] = i;
            return busy[0] != null;
        });
        // The booking id from the intent finds the new booking on the server; a missing extra
        // gives 0 and booking would return null.
        int id = busy[0].getIntExtra("bookingTransactionId", 0);
        JsonObject at = booking(id).getAsJsonObject("Itinerary").getAsJsonObject("StartAddress").getAsJsonObject("GeoLocation");
        // The start address must equal the simulated position to within 1e-9 degrees.
        assertEquals(59.4301, at.get("Latitude").getAsDouble(), 1e-9);
        assertEquals(24.7512, at.get("Longitude").getAsDouble(), 1e-9);

        final DriverBusyMapActivity map = Robolectric.buildActivity(DriverBusyMapActivity.class, busy[0]).setup().get();
        final TextView price = (TextView) map.findViewById(R.id.taximeterPrice);
        // The meter text is polled because the price is set after setup returns.
        waitFor(() -> "3.50".equals(price.getText().toString()));
        shadowOf(map).clickMenuItem(R.id.change_status_to_available);
        // Choosing available must finish the map once the server has answered.
        waitFor(map::isFinishing);
        assertEquals(4, booking(id).get("Status").getAsInt());
    }

    @Test
    public void statusChangesWithoutASessionCloseTheirDialog() throws Exception {
        signIn();
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DriverBusyMapActivity map = Robolectric.buildActivity(DriverBusyMapActivity.class,
                new Intent(app, DriverBusyMapActivity.class).putExtra("bookingTransactionId", 1)).setup().get();
        // Both the in-memory and the stored session are cleared, so no screen can find one.
        DriverApplication.setSession(null);
        SessionUtils.deleteSession(app);
        shadowOf(main).clickMenuItem(R.id.change_status_to_busy);
        // The latest dialog is the one this click opened, and it must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(map).clickMenuItem(R.id.change_status_to_available);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
