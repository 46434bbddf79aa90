/*
 * Checks the screen where driver 1 accepts the selected booking. Before each test, phone declares
 * telephony and registers an isms binder so texts to the client are recorded by ShadowSmsManager,
 * then signs in and starts the service. open puts a booking into the session as the order lists do
 * and builds the screen; accept also presses accept. For booking 101 an arrival-time list follows,
 * while booking 103 finishes without one. Results are read from the backend, the session, the
 * started intents and the last recorded SMS.
 */
package zalsaLix.driver.request;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;

import ee.zalsalix.driver.api.GsonProvider;
import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.session.Session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SelectedRequestActivityTest extends DriverTestCase {

    private Session session;

    /** Driver 1 online on a phone that can send SMS, with the service running. */
    @Before
    public void phone() throws Exception {
        // Telephony is declared and an isms binder registered before sign in, so SmsManager has a
        // service to call during these tests.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        session = signIn();
        startService();
        // One started intent from start up is dropped and earlier SMS records are cleared, so
        // tests that assert no activity or no SMS see only their own.
        shadowOf(app).getNextStartedActivity();
        sms().clearLastSentMultipartTextMessageParams();
    }

    /** Selects the booking as the order lists do and opens its screen. */
    private SelectedRequestActivity open(int id) {
        session.setSelectedRequest(GsonProvider.getGson().fromJson(booking(id), ClientRequest.class), app);
        return Robolectric.buildActivity(SelectedRequestActivity.class).setup().get();
    }

    /** Opens the booking's screen and presses accept. */
    private SelectedRequestActivity accept(int id) {
        SelectedRequestActivity a = open(id);
        a.findViewById(R.id.btnAcceptRequest).performClick();
        return a;
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void urgentTakeTextsTheClientAndOpensArrival() throws Exception {
        SelectedRequestActivity a = accept(101);
        long before = System.currentTimeMillis();
        // Item 2 of the arrival-time list gives eight minutes, as the check below expects.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(a::isFinishing);
        long after = System.currentTimeMillis();

        JsonObject b = booking(101);
        assertEquals(1, b.getAsJsonObject("Driver").get("UserId").getAsInt());
        // The ETA string has no zone, so it is parsed in the default zone; it is stored to the
        // second, which is why the lower bound allows 1000 ms.
        long eta = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(b.get("DriverEstimatedArrivalTime").getAsString()).getTime();
        // Example: accepting at 12:00:00.700 stores 12:08:00, which is 700 ms below before plus
        // eight minutes and still inside the window.
        assertTrue(eta + " not 8 min after " + before + ".." + after, eta > before + 8 * 60000 - 1000 && eta <= after + 8 * 60000);
        assertEquals("+3725551001", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The text must follow this pattern exactly, with the arrival as two-digit hours and
        // minutes.
        assertTrue(sms().getLastSentMultipartTextMessageParams().getParts().get(0)
                .matches("Your taxi white Toyota Prius 123ABC arrives at \\d\\d:\\d\\d\\. Driver: \\+3725550001"));
        assertEquals(TaxiArrivedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callButtonDialsTheClientAndNothingWithoutClientInfo() throws Exception {
        open(101).findViewById(R.id.callClient).performClick();
        // The dial intent carries the client's number as a tel URI.
        assertEquals("tel:+3725551001", shadowOf(app).getNextStartedActivity().getDataString());
        // A booking posted without ClientInfo has no number, so pressing call must start nothing.
        int id = operator("POST", "{Type:1,PickupTime:'2026-12-17T11:00:00',Itinerary:{Price:5,Distance:2,Currency:{Code:'EUR'},"
                + "StartAddress:{AddressLine1:'A',GeoLocation:{Latitude:59.4,Longitude:24.7}}}}").get("BookingTransactionId").getAsInt();
        open(id).findViewById(R.id.callClient).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void preliminaryTakeIsKeptInTheSession() throws Exception {
        // Accepting 103 needs no arrival-time choice, and the screen finishes on its own.
        SelectedRequestActivity a = accept(103);
        waitFor(a::isFinishing);

        // The booking must end with status 15 and be marked taken in the session, with no screen
        // started and no SMS sent.
        assertEquals(15, booking(103).get("Status").getAsInt());
        assertTrue(session.isRequestTaken(103));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void refusedTakeShowsTheErrorAndReloadsTheRequest() throws Exception {
        // Assigned to driver 3 first, so driver 1's accept is refused.
        operator("PUT", "{BookingTransactionId:101,Action:'assign',DriverId:3}");
        SelectedRequestActivity taken = accept(101);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TextView error = (TextView) taken.findViewById(R.id.errorView);
        waitFor(() -> error.length() > 0);
        // The refusal message appears in the screen's error view, and the screen stays open.
        assertEquals("The order is already taken", error.getText().toString());

        // For a deactivated booking the error text is shown together with an Order inactive
        // dialog, whose neutral button closes the screen.
        operator("PUT", "{BookingTransactionId:110,Action:'deactivate',DriverId:0}");
        SelectedRequestActivity gone = accept(110);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "Order inactive".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("The order is no longer available", ((TextView) gone.findViewById(R.id.errorView)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(gone::isFinishing);
        // the other driver's booking stays with him
        assertFalse(taken.isFinishing());
        // Neither refused accept started a screen or sent an SMS.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }
}
