/*
 * Walks an assigned ride through its screens (arrival, pickup and drop off) with the background
 * service running and dispatcher changes sent through operator. ride signs driver 1 in, assigns
 * the bookings, starts the service and waits until the expected booking is selected and the hubs
 * are connected. screen builds each activity for a chosen booking or for the current selection,
 * recording its controller so closeScreens can finish and destroy it after the test. Results are
 * read back with booking and status, while fix feeds GPS points along one meridian so distance can
 * predict the taximeter.
 */
package zalsaLix.driver.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ee.zalsalix.driver.api.GsonProvider;
import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.LoginActivity;
import zalsaLix.driver.MainActivity;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.hub.HubConnectionHolder;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RideScreensTest extends DriverTestCase {

    /**
     * Holds every screen built by screen so the After method can tear it down; screens built
     * directly with Robolectric are not in this list.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Session session;
    private BackgroundService service;

    /**
     * Each screen is finished and then destroyed, so none stays alive into the next test.
     */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> c : screens) {
            c.get().finish();
            c.destroy();
        }
    }

    /** Signs in, has the dispatcher assign the bookings, starts the service and lets its poll select the last urgent one. */
    private void ride(int selected, int... ids) throws Exception {
        session = signIn();
        // Each id is assigned to driver 1 before the service starts.
        for (int id : ids) operator("PUT", "{BookingTransactionId:" + id + ",Action:'assign',DriverId:1}");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = startService();
        // Besides the selection, the wait covers the hub connections, so dispatcher changes sent
        // later in a test find them connected; afterwards every queued started intent is dropped,
        // so later checks see only new ones.
        waitFor(() -> session.getSelectedRequest().BookingTransactionId == selected
                && HubConnectionHolder.getConnection(Hub.BOOKING_TRANSACTION_CHANGED) != null && HubConnectionHolder.areAllHubsConnected());
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    private <T extends Activity> T screen(Class<T> c, int id) {
        // An id of 0 keeps whatever the session has already selected; a positive id replaces the
        // selection with that booking as the backend now stores it.
        if (id > 0) session.setSelectedRequest(GsonProvider.getGson().fromJson(booking(id), ClientRequest.class), app);
        ActivityController<T> a = Robolectric.buildActivity(c).setup();
        screens.add(a);
        return a.get();
    }

    /** Presses the screen's button and waits until the next screen opens. */
    private void press(Class<? extends Activity> c, int id, int button, Class<?> next) throws Exception {
        screen(c, id).findViewById(button).performClick();
        opened(next);
    }

    private void opened(Class<?> next) throws Exception {
        // Each poll consumes one started intent, so intents for other screens queued ahead of the
        // expected one are dropped along the way.
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(next.getName());
        });
    }

    private static int status(int id) {
        return booking(id).get("Status").getAsInt();
    }

    private void fix(double lat, float speed) {
        // Longitude stays at 24.75, so consecutive fixes differ only in latitude and distance
        // below measures the same path.
        Location l = gps(lat, 24.75);
        l.setSpeed(speed);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    private static float distance(double from, double to) {
        float[] d = new float[1];
        // Metres along the 24.75 meridian, as computed by the platform.
        Location.distanceBetween(from, 24.75, to, 24.75, d);
        return d[0];
    }

    private static void dialog(String title) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The neutral button dismisses the dialog, and idling the main looper runs whatever that
        // click posted before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void arrivalAndPickupMoveTheRideOn() throws Exception {
        ride(101, 101);
        press(TaxiArrivedActivity.class, 0, R.id.btnTaxiArrived, ClientPickupActivity.class);
        // After the arrival press the backend must report status 9, and after the pickup press
        // status 3.
        assertEquals(9, status(101));
        press(ClientPickupActivity.class, 0, R.id.btnPickupClient, ClientDropoffActivity.class);
        assertEquals(3, status(101));
    }

    @Test
    public void clientNoShowWaitsForTheDispatcher() throws Exception {
        ride(101, 101);
        press(TaxiArrivedActivity.class, 0, R.id.btnTaxiArrived, ClientPickupActivity.class);
        // A separate pickup screen is built for the current selection so the no-show button can be
        // pressed on it.
        ClientPickupActivity pickup = screen(ClientPickupActivity.class, 0);
        pickup.findViewById(R.id.btnClientDidNotAppear).performClick();
        // The no-show request leaves status 10, reason 1 and an approval flag instead of closing
        // the ride at once.
        waitFor(() -> status(101) == 10);
        JsonObject c = booking(101).getAsJsonObject("Cancellation");
        assertEquals(1, c.get("DriverCancellationReason").getAsInt());
        assertTrue(c.get("IsApprovalRequired").getAsBoolean());

        // When the dispatcher declines, the Order not cancelled dialog appears, the pickup screen
        // stays open and the status returns to 9.
        operator("PUT", "{BookingTransactionId:101,Action:'decline',DriverId:0}");
        dialog("Order not cancelled");
        assertFalse(pickup.isFinishing());
        assertEquals(9, status(101));
    }

    @Test
    public void dropOffSendsTheTaximeter() throws Exception {
        // ride waits for a selected id of 0 here; 103 is opened explicitly below once the session
        // marks it taken.
        ride(0, 103);
        waitFor(() -> session.isRequestTaken(103));
        press(TaxiArrivedActivity.class, 103, R.id.btnTaxiArrived, ClientPickupActivity.class);
        press(ClientPickupActivity.class, 0, R.id.btnPickupClient, ClientDropoffActivity.class);
        ClientDropoffActivity a = screen(ClientDropoffActivity.class, 0);
        TextView lowSpeed = (TextView) a.findViewById(R.id.lowSpeedTime);
        TextView speed = (TextView) a.findViewById(R.id.speedometer);
        TextView await = (TextView) a.findViewById(R.id.clientAwaitTime);
        // A non-empty speedometer shows the screen is receiving location.
        waitFor(() -> speed.length() > 0);
        // A fix at 1 m/s starts the low speed timer.
        fix(59.40, 1);
        waitFor(() -> !lowSpeed.getText().toString().equals("00:00"));
        // Two fixes at 10 m/s, which the speedometer shows as 10 × 3.6 = 36 km/h.
        fix(59.401, 10);
        fix(59.43, 10);
        waitFor(() -> speed.getText().toString().equals("36 km/h"));
        TextView wait = (TextView) a.findViewById(R.id.btnWaitClient);
        // The first press relabels the button Stop waiting and starts the await timer; the second
        // press stops it.
        wait.performClick();
        assertEquals("Stop waiting", wait.getText().toString());
        waitFor(() -> !await.getText().toString().startsWith("Await: 00:00"));
        wait.performClick();
        // With the client on board, the cancel item is refused and returns false.
        assertFalse(a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel_request)));

        a.findViewById(R.id.btnDropoffClient).performClick();
        waitFor(a::isFinishing);
        JsonObject b = booking(103);
        // Only the 10 m/s leg from 59.401 to 59.43 is expected on the taximeter: about 3.2 km, so
        // the expected price is 3 + 0.9 × 3.2 ≈ 5.9.
        float km = distance(59.401, 59.43) / 1000;
        assertEquals(4, b.get("Status").getAsInt());
        assertEquals(km * 1000, b.getAsJsonObject("Itinerary").get("Distance").getAsDouble(), 0.5);
        assertEquals(3 + 0.9 * km, b.getAsJsonObject("Itinerary").get("Price").getAsDouble(), 0.02);
        // At least one second of waiting was recorded between the two presses of the wait button.
        assertTrue(b.get("DropOffWaitingTimeInSeconds").getAsInt() >= 1);
        // After drop off the booking is no longer taken, and the service's taximeter for it starts
        // again from zero distance.
        assertFalse(session.isRequestTaken(103));
        assertEquals(0, service.getTaximeterHolder().getTaximeter(103, null, a).getDistance(), 0);
    }

    @Test
    public void rideWithoutCompanyRateIsPricedFromSettings() throws Exception {
        // Settings give a start of 2, 1.5 per km and a minimum of 4; the booking posted below has
        // price 0, so the fare is expected to come from these settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("KM_PRICE", 1.5f)
                .putFloat("STARTING_PRICE", 2f).putFloat("MIN_PRICE", 4f).commit();
        // Posted before ride so it exists as booking 111 when the service selects it.
        operator("POST", "{Type:1,ClientInfo:{Name:'Ott',PhoneNumber:'+3725551011'},Itinerary:{Price:0,Distance:0,"
                + "Currency:{Code:'EUR'},StartAddress:{AddressLine1:'Viru 5',GeoLocation:{Latitude:59.4365,Longitude:24.75}}}}");
        ride(111, 111);
        press(TaxiArrivedActivity.class, 0, R.id.btnTaxiArrived, ClientPickupActivity.class);
        press(ClientPickupActivity.class, 0, R.id.btnPickupClient, ClientDropoffActivity.class);
        ClientDropoffActivity a = screen(ClientDropoffActivity.class, 0);
        TextView speed = (TextView) a.findViewById(R.id.speedometer);
        waitFor(() -> speed.length() > 0);
        // Without a company rate, the layout has no wait button at all.
        assertNull(a.findViewById(R.id.btnWaitClient));
        fix(59.40, 10);
        fix(59.43, 10);
        // The two fixes are about 3.34 km apart along the meridian, hence the 3.3 prefix.
        waitFor(() -> ((TextView) a.findViewById(R.id.taximeterDistance)).getText().toString().startsWith("3.3"));
        a.findViewById(R.id.btnDropoffClient).performClick();
        waitFor(a::isFinishing);
        // 2 + 1.5 × 3.34 ≈ 7.0, which is above the minimum of 4, so the minimum does not apply
        // here.
        assertEquals(2 + 1.5 * distance(59.40, 59.43) / 1000, booking(111).getAsJsonObject("Itinerary").get("Price").getAsDouble(), 0.006);
    }

    @Test
    public void cancelFromTheMenuClosesTheRide() throws Exception {
        // Both bookings are assigned and 110 ends up selected; 101 is then cancelled from its
        // arrival screen and 110 from its pickup screen.
        ride(110, 101, 110);
        TaxiArrivedActivity a = screen(TaxiArrivedActivity.class, 101);
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel_request)));
        // Item 0 of the reason list is chosen here and item 1 on the pickup screen; the loop below
        // expects them back as reasons 2 and 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(a::isFinishing);

        press(TaxiArrivedActivity.class, 110, R.id.btnTaxiArrived, ClientPickupActivity.class);
        ClientPickupActivity p = screen(ClientPickupActivity.class, 0);
        assertTrue(p.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel_request)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(p::isFinishing);

        // Steps of 9 visit only 101 and 110.
        for (int id = 101; id <= 110; id += 9) {
            JsonObject c = booking(id).getAsJsonObject("Cancellation");
            assertEquals(10, status(id));
            assertEquals(id == 101 ? 2 : 3, c.get("DriverCancellationReason").getAsInt());
            assertEquals(1, c.get("Status").getAsInt());
        }
    }

    @Test
    public void dispatcherChangesReachTheRideScreen() throws Exception {
        // Four bookings are assigned so that three can each be changed by the dispatcher and 103
        // can be reported as arrived.
        ride(110, 101, 102, 103, 110);
        // a screen the system destroyed without finishing it, as on rotation, hears nothing more
        session.setSelectedRequest(GsonProvider.getGson().fromJson(booking(101), ClientRequest.class), app);
        // Destroyed without finish while 101 is selected; the count after the loop checks it added
        // no Order cancelled dialog of its own.
        Robolectric.buildActivity(TaxiArrivedActivity.class).setup().pause().stop().destroy();
        // Each entry gives a booking id, the dispatcher action and the dialog title that must
        // follow.
        String[][] cases = {{"101", "cancel", "Order cancelled"}, {"102", "complete", "Order completed"}, {"110", "deactivate", "Order inactive"}};
        for (String[] k : cases) {
            TaxiArrivedActivity a = screen(TaxiArrivedActivity.class, Integer.parseInt(k[0]));
            operator("PUT", "{BookingTransactionId:" + k[0] + ",Action:'" + k[1] + "',DriverId:0}");
            dialog(k[2]);
            assertTrue(a.isFinishing());
        }
        // Exactly one Order cancelled dialog in the whole test means only the live screen reacted
        // to the cancel.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "Order cancelled".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
        // arrival reported for 103 from elsewhere: the screen moves on
        TaxiArrivedActivity a = screen(TaxiArrivedActivity.class, 103);
        // The arrival is reported through the API with the driver's own token, not from the
        // screen.
        call("PUT", "api/DriverArrived", "{BookingTransactionId:103}", session.getToken());
        opened(ClientPickupActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rideMenuSendsAlertsAndLogsOut() throws Exception {
        ride(101, 101);
        // A stationary fix sets the position the alert carries.
        fix(59.437, 0);
        TaxiArrivedActivity a = screen(TaxiArrivedActivity.class, 0);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_driver_alert));
        waitFor(() -> driver(1).has("LastAlert"));
        // The stored alert must end with the latitude and longitude of the latest fix.
        assertTrue(driver(1).get("LastAlert").getAsString().endsWith(" 59.437 24.75"));
        waitFor(() -> "request sent".equals(ShadowToast.getTextOfLatestToast()));

        fix(59.44, 0);
        // The alert item also works from the main screen and carries the newer fix.
        screen(MainActivity.class, 0).onOptionsItemSelected(new RoboMenuItem(R.id.action_driver_alert));
        waitFor(() -> driver(1).get("LastAlert").getAsString().endsWith(" 59.44 24.75"));

        // Logout must open the login screen, take the driver offline and remove the stored session
        // preference.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> !driver(1).get("Online").getAsBoolean());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("session", null));
    }
}
