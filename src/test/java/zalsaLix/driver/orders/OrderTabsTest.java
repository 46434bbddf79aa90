/*
 * Drives the driver app's order tabs under Robolectric: the urgent list, the later (preliminary)
 * list and the map. open signs in a numbered driver and waits until the session exists and the
 * driver shows online. It then starts the service and only after that builds MainActivity, keeping
 * its controller in ctl and the activity in main for the other helpers. Each test posts or changes
 * bookings through operator, waits for the list or the markers to catch up, and reads results
 * through rows, tab and titles. tap and opened report the activity a click starts, and the session
 * reports the booking that click selected.
 */
package zalsaLix.driver.orders;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.MainActivity;
import zalsaLix.driver.R;
import zalsaLix.driver.orders.map.OrdersMapFragment;
import zalsaLix.driver.orders.preliminary.PreliminaryRequestListFragment;
import zalsaLix.driver.orders.urgent.UrgentRequestListFragment;
import zalsaLix.driver.request.SelectedRequestActivity;
import zalsaLix.driver.request.TaxiArrivedActivity;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTabsTest extends DriverTestCase {
    /**
     * Set anew by each open call and kept so tests can pause and resume the activity afterwards.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Test
    public void urgentTabTakesHubRequestsInRadiusAfterTheDelaySortsInZoneFirstNotifiesOpensTappedAndDrawsInAnyLocale() throws Exception {
        // GPS is enabled and a fix simulated before open, so the list can measure distances from
        // this point once the activity starts.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(gps(59.4133, 24.8328));
        open(2);
        UrgentRequestListFragment f = frag(UrgentRequestListFragment.class);
        // Waiting for three first means the existing bookings are loaded before new ones are
        // posted, so the later count of five adds only bookings from this test.
        waitFor(() -> tab(0).equals("Orders (3)"));
        // Taken before posting; the elapsed check below requires the new rows to appear no sooner
        // than 5000 ms after this moment.
        long posted = System.currentTimeMillis();
        // Only this id is kept, to compare with the session's selection after row 0 is tapped.
        int id = add(1, "Lennujaama tee 3", 59.4135, 24.8325, "11:00");
        add(4, "Peterburi tee 2", 59.43, 24.80, "09:07");
        // Posted far south of the fix; the expected list of five omits it while the two nearer
        // bookings appear.
        add(1, "Ruutli 1, Parnu", 58.385, 24.497, "08:00");
        // Three rows shown before plus two of the three posted bookings gives five.
        waitFor(() -> rows(f).size() == 5);
        assertTrue(System.currentTimeMillis() - posted >= 5000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes once any notification's text starts with one of the two addresses that joined the
        // list.
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).matches("(Lennujaama tee 3|Peterburi tee 2).*")) return true;
            }
            return false;
        });
        // The booking posted beside the fix comes first, and the type 4 booking comes after the
        // bookings that were already listed.
        assertEquals(Arrays.asList("Lennujaama tee 3", "Raekoja plats 1", "Kadrioru 10", "Peterburi tee 2", "Raekoja plats 2, Tartu"), rows(f));
        assertEquals("Orders (5)", tab(0));
        // Tapping row 0 must open the selection screen and leave the first posted booking as the
        // session's selected request.
        assertEquals(SelectedRequestActivity.class.getName(), tap(f, 0));
        assertEquals(id, SessionUtils.getSession(app).getSelectedRequest().BookingTransactionId);
        // The default locale becomes Arabic to check that the payload distance of 2 still renders
        // as 2.0km with ASCII digits and a dot; the finally block restores the old locale so later
        // tests are not affected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            View row = f.getListAdapter().getView(0, null, f.getListView());
            assertEquals("2.0km", ((TextView) row.findViewById(R.id.text_distance)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void laterTabListsTakenFirstShowsDistanceAndPriceOnReusedRowsAndOpensArrivalForTakenElseSelection() throws Exception {
        // Booking 103 is assigned to driver 3 before that driver signs in, so the later tab holds
        // one taken booking and one open booking.
        operator("PUT", "{BookingTransactionId:103,Action:'assign',DriverId:3}");
        open(3);
        PreliminaryRequestListFragment f = frag(PreliminaryRequestListFragment.class);
        waitFor(() -> rows(f).size() == 2);
        assertEquals(Arrays.asList("Pirita tee 20", "Lennujaama tee 2"), rows(f));
        ListAdapter a = f.getListAdapter();
        // Row 1 is built fresh and passed back as the convertView for row 0, so the check below
        // fails if a recycled row keeps distance or price views hidden from the row it showed
        // before.
        View reused = a.getView(0, a.getView(1, null, f.getListView()), f.getListView());
        for (int v : new int[]{R.id.text_distance, R.id.icon_distance, R.id.text_price, R.id.icon_price}) {
            assertEquals(View.VISIBLE, reused.findViewById(v).getVisibility());
        }
        // A taken booking opens the arrival screen, while an open one opens the selection screen.
        assertEquals(TaxiArrivedActivity.class.getName(), tap(f, 0));
        // The second tap comes after a pause and resume, so the list must still answer clicks once
        // back in the foreground.
        ctl.pause().resume();
        assertEquals(SelectedRequestActivity.class.getName(), tap(f, 1));
        assertEquals(104, SessionUtils.getSession(app).getSelectedRequest().BookingTransactionId);
    }

    @Test
    public void mapFollowsHubKeepsCameraAndOpensTappedMarker() throws Exception {
        // Latitude and longitude are stored as strings and zoom as a float, the same types the
        // assertions at the end read back after the map saves its camera.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(Preferences.ORDER_MAP_LATITUDE.name(), "59.4").putString(Preferences.ORDER_MAP_LONGITUDE.name(), "24.7")
                .putFloat(Preferences.ORDER_MAP_ZOOM.name(), 12f).commit();
        open(1);
        // Navigation item 2 is the map tab, whose fragment is then looked up among the activity's
        // fragments.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        GoogleMap map = frag(OrdersMapFragment.class).getMap();
        // Both conditions matter: three markers for the existing bookings, and zoom 12 showing the
        // saved camera was restored rather than a default one.
        waitFor(() -> map.markers.size() == 3 && map.getCameraPosition().zoom == 12f);
        assertEquals(new LatLng(59.4, 24.7), map.getCameraPosition().target);
        // Adding a booking and deactivating 101 must add one marker and remove another, leaving
        // the three sorted titles expected below.
        int id = add(4, "Vana turg 2", 59.4368, 24.7462, "11:00");
        operator("PUT", "{BookingTransactionId:101,Action:'deactivate'}");
        waitFor(() -> titles(map).equals(Arrays.asList("Kadrioru 10", "Raekoja plats 2, Tartu", "Vana turg 2")));
        for (Marker m : map.markers) {
            // Only the new booking's marker is clicked; the listener is called directly and must
            // start the selection screen.
            if (m.getTitle().equals("Vana turg 2")) assertEquals(SelectedRequestActivity.class.getName(), opened(() -> map.onMarkerClickListener.onMarkerClick(m)));
        }
        assertEquals(id, SessionUtils.getSession(app).getSelectedRequest().BookingTransactionId);
        // The camera is moved and the activity paused; the stored values must then hold the new
        // target as the strings 59.43 and 24.75 and the zoom as 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.43, 24.75), 15));
        ctl.pause();
        assertEquals("59.43", prefs.getString(Preferences.ORDER_MAP_LATITUDE.name(), null));
        assertEquals("24.75", prefs.getString(Preferences.ORDER_MAP_LONGITUDE.name(), null));
        assertEquals(15f, prefs.getFloat(Preferences.ORDER_MAP_ZOOM.name(), 0), 0);
    }

    private void open(int driver) throws Exception {
        // Driver 1's login carries no number, while other drivers' logins and every password
        // append the driver number.
        signIn(driver == 1 ? "driver@example.com" : "driver" + driver + "@example.com", "secret" + driver);
        // The service starts only once a session exists and the driver record has an Online field.
        waitFor(() -> SessionUtils.getSession(app) != null && driver(driver).has("Online"));
        startService();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
    }

    /**
     * Returns the first attached fragment of class c, or fails the test with an AssertionError
     * naming the class when none is attached.
     */
    private <T> T frag(Class<T> c) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
        }
        throw new AssertionError(c);
    }

    private String tab(int i) {
        return main.getSupportActionBar().getTabAt(i).getText().toString();
    }

    /**
     * Builds every row afresh with a null convertView and reads its start address, so the result
     * follows adapter order and includes rows that are off screen.
     */
    private static List<String> rows(ListFragment f) {
        List<String> r = new ArrayList<>();
        ListAdapter a = f.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            r.add(((TextView) a.getView(i, null, f.getListView()).findViewById(R.id.text_start_address)).getText().toString());
        }
        return r;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> r = new ArrayList<>();
        for (Marker m : map.markers) r.add(m.getTitle());
        // Natural-order sorting makes the comparison independent of the order in which markers
        // were added.
        r.sort(null);
        return r;
    }

    /**
     * First drains every queued started intent, so the intent read after the click is one the
     * click started; if the click starts nothing, reading the component of the null result throws.
     */
    private String opened(Runnable click) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        click.run();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private String tap(ListFragment f, int row) {
        // The item click is sent with a null view, and the position doubles as the item id.
        return opened(() -> f.getListView().performItemClick(null, row, row));
    }

    /**
     * Posts a booking with a fixed price of 5 and distance of 2, picked up at the given hours and
     * minutes on a fixed day, and returns the id the backend assigned; the address sits between
     * single quotes, so it must not contain one.
     */
    private int add(int type, String address, double lat, double lon, String time) throws Exception {
        return operator("POST", "{Type:" + type + ",PickupTime:'2026-12-17T" + time + ":00',Itinerary:{Price:5,Distance:2,StartAddress:{AddressLine1:'"
                + address + "',GeoLocation:{Latitude:" + lat + ",Longitude:" + lon + "}}}}").get("BookingTransactionId").getAsInt();
    }
}
