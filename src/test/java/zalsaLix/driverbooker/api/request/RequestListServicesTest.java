/*
 * Robolectric tests of the request list services fed by hub messages. Each test activates one
 * service for a signed-in driver, changes bookings on the server through operator, and waits for
 * the set of listed booking ids. The tests cover dropping inactive or assigned bookings, the
 * distance filter once the driver's position is known, a listener added while an update is being
 * handed out, and bookings assigned to this driver moving into the session. Since activate waits
 * for a non-empty list, each change starts from a loaded state.
 */
package zalsaLix.driverbooker.api.request;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.context.ContextProvider;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestListServicesTest extends DriverTestCase {
    @Test
    public void hubMessagesListOpenRequestsAndDropInactiveOrTakenOnes() throws Exception {
        BaseRequestListService s = activate(ActiveMapRequestListService.class);
        // An inactive booking is created, and it must not appear.
        operator("POST", "{'Type':1,'IsActive':false}");
        // Booking 101 is assigned to another driver, so it must leave the list.
        operator("PUT", "{'BookingTransactionId':101,'Action':'assign','DriverId':3}");
        int added = add("{'Type':4,'Status':7}");
        // Set equality also proves that 101 and the inactive booking are absent.
        Set<Integer> expected = new HashSet<>(Arrays.asList(102, 110, added));
        waitFor(() -> ids(s).equals(expected));
    }

    @Test
    public void hubRequestsBeyondTheRadiusAreLeftOutOnlyWhileTheDriverPositionIsKnown() throws Exception {
        BaseRequestListService s = activate(UrgentRequestListService.class);
        // With no known position, even a distant booking is listed.
        int unknown = add(TARTU);
        waitFor(() -> ids(s).contains(unknown));
        // The driver is placed near 59.437, 24.745, far from the Tartu coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps(59.437, 24.745));
        int far = add(TARTU);
        // The same booking, moved to 59.44, 24.76, lies close to the driver.
        int near = add(TARTU.replace("58.38", "59.44").replace("26.72", "24.76"));
        // Waiting for the later booking first gives the earlier one's message time to be handled
        // before its absence is asserted.
        waitFor(() -> ids(s).contains(near));
        assertFalse(ids(s).contains(far));
    }

    @Test
    public void aListenerAddedWhileAHubUpdateIsHandedOutLosesNoOtherListenerItsUpdate() throws Exception {
        BaseRequestListService s = activate(ActiveMapRequestListService.class);
        // in tells the test that the slow listener is inside delivery, and go lets it finish.
        Semaphore in = new Semaphore(0), go = new Semaphore(0);
        AtomicBoolean first = new AtomicBoolean(true);
        Set<Integer> seen = ConcurrentHashMap.newKeySet();
        // a slow listener, handed the hub update on the timer thread
        s.addRequestListUpdateListener(r -> { if (Looper.myLooper() == null && first.getAndSet(false)) { in.release(); go.acquireUninterruptibly(); } });
        // This listener records every id it is handed.
        s.addRequestListUpdateListener(r -> { for (ClientRequest q : r) seen.add(q.BookingTransactionId); });
        int added = add("{'Type':1}");
        // Delivery of the new booking is now paused inside the slow listener.
        assertTrue(in.tryAcquire(15, TimeUnit.SECONDS));
        // Adding a listener in the middle of that delivery must not make the recording listener
        // miss the update.
        s.addRequestListUpdateListener(r -> { });
        go.release();
        waitFor(() -> seen.contains(added));
    }

    /**
     * A Type 1 booking whose start address lies at 58.38, 26.72.
     */
    private static final String TARTU = "{'Type':1,'Itinerary':{'StartAddress':{'AddressLine1':'Tartu','GeoLocation':{'Latitude':58.38,'Longitude':26.72}}}}";

    @Test
    public void assignedToMeGoesToTheSessionAssignedToOthersLeavesAndClosedLeavesTheSession() throws Exception {
        BaseRequestListService s = activate(PreliminaryRequestListService.class);
        Session session = SessionUtils.getSession(app);
        // 103 is assigned to driver 1, the signed-in driver, so it should become taken in the
        // session. 104 goes to driver 3 and should not.
        operator("PUT", "{'BookingTransactionId':103,'Action':'assign','DriverId':1}");
        operator("PUT", "{'BookingTransactionId':104,'Action':'assign','DriverId':3}");
        int added = add("{'Type':5}");
        // Both assigned bookings leave the list, which then holds only the added booking.
        waitFor(() -> ids(s).equals(Collections.singleton(added)) && session.isRequestTaken(103));
        assertFalse(session.isRequestTaken(104));
        // Cancelling 103 takes it out of the session.
        operator("PUT", "{'BookingTransactionId':103,'Action':'cancel'}");
        waitFor(() -> !session.isRequestTaken(103));
    }

    private <T extends BaseRequestListService> T activate(Class<T> type) throws Exception {
        // The service is a singleton per type, obtained with the session that signIn returns.
        T s = SingletonServiceFactory.getService(type, signIn());
        ContextProvider.init(app);
        s.activateService(app);
        // The service is returned only once it is active and has listed at least one request.
        waitFor(() -> s.isServiceActive() && !s.getRequests().isEmpty());
        return s;
    }

    /** The dispatcher adds the booking; returns its id. */
    private static int add(String body) throws Exception {
        // The operator's reply carries the new booking's id.
        return operator("POST", body).get("BookingTransactionId").getAsInt();
    }

    private static Set<Integer> ids(BaseRequestListService s) {
        Set<Integer> ids = new HashSet<>();
        for (ClientRequest r : s.getRequests()) ids.add(r.BookingTransactionId);
        return ids;
    }
}
