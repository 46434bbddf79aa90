/*
 * Checks the ride archive opened from the main screen's drawer. It loads completed rides ten at a
 * time, newest first, colours cancelled rides and formats pickup times. complete creates a
 * booking, assigns it to driver 1 and completes it through operator before the service starts, so
 * the first page already holds those rides. Scrolling to the last row and flinging requests the
 * next page. A page that came back empty must still let a later fling load rides completed
 * afterwards.
 */
package zalsaLix.driver.orders.archive;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.MainActivity;
import zalsaLix.driver.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ArchiveListActivityTest extends DriverTestCase {

    @Test
    public void archiveLoadsTenAPageAndAtTheEndTheNextEvenAfterItCameBackEmpty() throws Exception {
        signIn();
        // Seven rides on days one to seven; the day is appended after a single-digit prefix, so
        // the loop must stay within days one to nine.
        for (int day = 1; day <= 7; day++) {
            complete("2026-11-0" + day);
        }
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // drawer rows: header, add credit, archive
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);

        // Built with the intent that started returns for the archive class after the drawer click
        // above.
        ArchiveListActivity archive = Robolectric.buildActivity(ArchiveListActivity.class, started(ArchiveListActivity.class)).setup().get();
        final ListView list = (ListView) archive.findViewById(R.id.archive_fragment);
        // The first page fills to ten rows and stops there until the next page is requested.
        waitFor(() -> list.getCount() == 10);
        // newest first: 109 cancelled, 108 street, 107
        assertEquals(archive.getResources().getColor(R.color.cancelled_request_bg),
                ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        // Row 1 is the street ride, whose pickup time is shown as day.month.year followed by
        // hours:minutes.
        View street = list.getAdapter().getView(1, null, list);
        assertEquals("16.12.2026 11:20", ((TextView) street.findViewById(R.id.pickupTime)).getText().toString());
        // An ordinary completed ride has no background drawable at all.
        assertNull(list.getAdapter().getView(2, null, list).getBackground());

        list.setSelection(9);
        // The fling is sent only once the last row is really visible, so the fling is what
        // triggers loading past the end.
        waitFor(() -> list.getLastVisiblePosition() == 9);
        // Counting dialogs before the fling lets the wait below tell that a new loading dialog
        // appeared and was then dismissed.
        int spinners = ShadowDialog.getShownDialogs().size();
        list.fling(2000);
        // page 1 is empty until two older rides are completed
        waitFor(() -> ShadowDialog.getShownDialogs().size() > spinners && !ShadowDialog.getLatestDialog().isShowing());
        complete("2026-10-08");
        complete("2026-10-09");
        // This second fling at the end must request the page again even though the previous
        // request returned nothing, taking the count from ten to twelve.
        list.fling(2000);
        waitFor(() -> list.getCount() == 12);
    }

    private static void complete(String pickupDay) throws Exception {
        // Each ride is created at ten o'clock on the given day, assigned to driver 1 and then
        // completed, so it ends up in driver 1's archive.
        int id = operator("POST", "{Type:1,PickupTime:'" + pickupDay + "T10:00:00',ClientInfo:{Name:'C'},"
                + "Itinerary:{Price:5,Distance:2,StartAddress:{AddressLine1:'A'}}}").get("BookingTransactionId").getAsInt();
        operator("PUT", "{BookingTransactionId:" + id + ",Action:'assign',DriverId:1}");
        operator("PUT", "{BookingTransactionId:" + id + ",Action:'complete'}");
    }
}
