/*
 * Robolectric tests of BackgroundService with its hub connections, location sending, polling of
 * taken requests and saved taximeters. Tests sign in, start the service and wait on results they
 * can observe: the foreground notification, the latitude on driver 1's server record, the
 * session's taken and selected requests, and the next started activity. Some tests reach inside
 * through reflection or a logger subscriber to shift a timestamp or hold a thread at a chosen
 * point, which reproduces races around disconnectAll. hubsUp, rings, note and opened are the
 * polling probes the tests share.
 */
package zalsaLix.driverbooker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.R;
import zalsaLix.driver.request.TaxiArrivedActivity;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.hub.HubConnectionHolder;
import zalsaLix.driverbooker.session.Session;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.hubs.HubConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundServiceTest extends DriverTestCase {

    @Test
    public void notificationIconTurnsToTheCarWhenTheHubsConnect() throws Exception {
        signIn();
        BackgroundService service = startService();
        // Before the hubs connect, the notification shows the close-box icon.
        assertEquals(R.drawable.ic_close_box_outline_white_24dp, shadowOf(service).getLastForegroundNotification().icon);
        waitFor(() -> note() != null && note().icon == R.drawable.ic_car_white_24dp);
    }

    @Test
    public void onlyGpsFixesAreSentAndOnlyTwentyMetresFromTheLastSentOne() throws Exception {
        signIn();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so both kinds of fix reach the service.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BackgroundService service = startService();
        Location network = fix(59.5);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        // network fixes are not sent: had it been, the GPS fix would come too soon after it
        shadowOf(lm).simulateLocation(network);
        shadowOf(lm).simulateLocation(fix(59.437));
        // The first GPS fix is sent.
        waitFor(() -> lat() == 59.437);
        // the rule reads the wall clock: the last submission is made 16 s older
        Object sender = ((Set<?>) field(field(service.getLocationListenerHolder(), "gpsLocationListener"), "locationUpdateListeners")).iterator().next();
        Field time = sender.getClass().getDeclaredField("lastSubmissionTime");
        time.setAccessible(true);
        time.setLong(sender, time.getLong(sender) - 16000);
        // 0.00005 degrees is about 5.6 m north, under twenty metres, so this fix is not sent.
        shadowOf(lm).simulateLocation(fix(59.43705));
        // sent only if the 5 m fix was not, else it is too soon after that one
        shadowOf(lm).simulateLocation(fix(59.4373));
        // 0.0003 degrees is about 33 m from the last sent fix.
        waitFor(() -> lat() == 59.4373);
    }

    @Test
    public void polledTakenRequestsAreKeptWithASoundOrOpened() throws Exception {
        Session session = signIn();
        // Both bookings are assigned to driver 1 before the service starts, so the service learns
        // of them only by polling.
        assign(103);
        assign(101);
        // The service is created only, so the start below can run without idling the main looper.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        try {
            // started without idling: the poll's reply waits until the hubs' state changes, which
            // repost the notification without its sound, are over
            service.get().onStartCommand(null, 0, 0);
            // Waits up to about 10 s for the hubs to connect.
            for (int i = 0; i < 2000 && !hubsUp(); i++) Thread.sleep(5);
            // The notification sounds the sweet_sms tone.
            assertTrue(rings());
            // 103 is kept as taken, while 101 becomes the selected request and opens
            // TaxiArrivedActivity.
            waitFor(() -> session.isRequestTaken(103) && session.getSelectedRequest().BookingTransactionId == 101 && opened());
        } finally {
            // Destroying in finally stops the service even when an assert fails.
            service.destroy();
        }
    }

    @Test
    public void assignedToDriverHubMessageOpensTheRide() throws Exception {
        Session session = signIn();
        startService();
        // The hubs must be connected first so the assignment reaches the service as a hub message.
        waitFor(BackgroundServiceTest::hubsUp);
        assign(101);
        waitFor(() -> session.getSelectedRequest().BookingTransactionId == 101 && opened());
    }

    @Test
    public void taximetersAreSavedOnStopAndLoadedOnStart() throws Exception {
        signIn();
        ServiceController<BackgroundService> first = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 0);
        float[] metres = new float[2];
        for (int i = 0; i < 2; i++) {
            // For bookings 101 and 102 the fixes are 0.001 and 0.002 degrees apart, about 111 m
            // and 222 m.
            zalsaLix.driver.taximeter.Taximeter t = first.get().getTaximeterHolder().getTaximeter(101 + i, null, app);
            t.update(fix(59.437));
            t.update(fix(59.438 + i / 1000.0));
            metres[i] = t.getDistance();
        }
        // Destroying the first service saves the taximeters, and the second start reads them back.
        first.destroy();
        ServiceController<BackgroundService> second = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 0);
        for (int i = 0; i < 2; i++) {
            assertEquals(metres[i], second.get().getTaximeterHolder().getTaximeter(101 + i, null, app).getDistance(), 0.1);
        }
        second.destroy();
    }

    @Test
    public void aSecondStartAddsNoSecondLocationListener() throws Exception {
        signIn();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BackgroundService service = startService();
        int listeners = shadowOf(lm).getLocationUpdateListeners().size();
        // A repeated start command must leave the listener count unchanged.
        service.onStartCommand(null, 0, 0);
        assertEquals(listeners, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void aHubDroppedJustBeforeDisconnectAllIsNotRestarted() throws Exception {
        signIn();
        startService();
        waitFor(BackgroundServiceTest::hubsUp);
        // One hub's connection is stopped directly, as if it had dropped.
        HubConnection c = HubConnectionHolder.getConnection(Hub.REQUEST_ASSIGNED_TO_DRIVER).getConnection();
        c.stop();
        // the close is handled a moment later, and it restarts the connection 5 s after that
        Thread.sleep(1000);
        // Called within the 5 s before the restart.
        HubConnectionHolder.disconnectAll();
        // 5.5 s outlasts the restart delay.
        Thread.sleep(5500);
        assertEquals(ConnectionState.Disconnected, c.getState());
    }

    @Test
    public void hubStatusIsReadWhileTheHubsAreDisconnected() throws Exception {
        signIn();
        startService();
        // Every hub that exists is stopped, so the status check has a stop to log.
        for (Hub h : Hub.values()) {
            if (HubConnectionHolder.getConnection(h) != null) HubConnectionHolder.getConnection(h).getConnection().stop();
        }
        Semaphore in = new Semaphore(0), go = new Semaphore(0);
        // The status check runs on its own thread so it can be held mid-check.
        FutureTask<Boolean> status = new FutureTask<>(HubConnectionHolder::areAllHubsConnected);
        Thread t = new Thread(status);
        // each stopped hub is logged; the status check waits at the first while the hubs go away
        Logger slow = (m, l) -> { if (Thread.currentThread() == t) { in.release(); go.acquireUninterruptibly(); } };
        HubConnectionHolder.getLogger().addSubscriber(slow);
        t.start();
        // The status thread is now paused inside its first log call.
        assertTrue(in.tryAcquire(15, TimeUnit.SECONDS));
        HubConnectionHolder.disconnectAll();
        // One permit per hub lets every later log call on that thread pass.
        go.release(Hub.values().length);
        HubConnectionHolder.getLogger().removeSubscriber(slow);
        // The check must report false, and get rethrows any exception from the check.
        assertFalse(status.get());
    }

    private boolean opened() {
        // Peeking leaves the intent in place for later waits.
        Intent i = shadowOf(app).peekNextStartedActivity();
        return i != null && i.getComponent().getClassName().equals(TaxiArrivedActivity.class.getName());
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean hubsUp() {
        // The connection is null until the service creates it.
        return HubConnectionHolder.getConnection(Hub.REQUEST_ASSIGNED_TO_DRIVER) != null && HubConnectionHolder.areAllHubsConnected();
    }

    /** Looks right after each reply is handled, as the icon timer soon reposts the notification without its sound. */
    private boolean rings() throws Exception {
        // Up to 10000 tries, 1 ms apart. Each idles the main looper so pending replies run before
        // the notification is read.
        for (int i = 0; i < 10000; i++, Thread.sleep(1)) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = note();
            // The sound URI ends with the raw resource id.
            if (n != null && n.sound != null) return n.sound.toString().endsWith("/" + R.raw.sweet_sms);
        }
        return false;
    }

    private Notification note() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BackgroundService.NOTIFICATION_ID);
    }

    private double lat() {
        // 0 stands for a missing latitude, so waits keep polling.
        return driver(1).has("Latitude") ? driver(1).get("Latitude").getAsDouble() : 0;
    }

    private static Location fix(double latitude) {
        Location l = gps(latitude, 24.745);
        // A speed of 10 m/s is set on the fix.
        l.setSpeed(10);
        return l;
    }

    private static void assign(int booking) throws Exception {
        operator("PUT", "{\"BookingTransactionId\":" + booking + ",\"Action\":\"assign\",\"DriverId\":1}");
    }
}
