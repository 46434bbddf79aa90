/*
 * Builds a request whose start address has a porch and whose three stops include one with a null
 * address line. It fills a TableLayout through AddressTableUtil and reads each row's first two
 * TextViews back as "letter text|". The expected string shows that the stop with no line gets no
 * row and no letter, so the letters run A, B, C over the rows that remain. With true as the last
 * argument the porch is added to the start row, while getFromAddressText with false gives the bare
 * line.
 */
package zalsaLix.driverbooker.ui.util;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalsaLix.ApiRequest.Objects.Address;
import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.Itinerary;
import zalsaLix.ApiRequest.Objects.StopPoint;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddressTableUtilTest {
    @Test
    public void rowsAreLetteredFromAOverStopsWithAnAddressAndPorchOnlyWhenAsked() {
        Context c = RuntimeEnvironment.getApplication();
        ClientRequest r = new ClientRequest();
        r.Itinerary = new Itinerary();
        r.Itinerary.StartAddress = address("Main 1");
        r.Itinerary.StartAddress.Porch = "2";
        r.Itinerary.StopPoints = new StopPoint[] {stop("Stop 1"), stop(null), stop("Stop 3")};
        TableLayout table = new TableLayout(c);
        AddressTableUtil.addAddressRows(table, r, true);

        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.append(((TextView) row.getChildAt(0)).getText()).append(' ').append(((TextView) row.getChildAt(1)).getText()).append('|');
        }
        assertEquals("A Main 1;\nPorch: 2|B Stop 1|C Stop 3|", rows.toString());
        assertEquals("Main 1", AddressTableUtil.getFromAddressText(r, c, false));
        // The to-address text joins the remaining stop lines with a newline and leaves out the
        // stop whose line is null.
        assertEquals("Stop 1\nStop 3", AddressTableUtil.getToAddressText(r));
    }

    private static Address address(String line) {
        Address a = new Address();
        a.AddressLine1 = line;
        return a;
    }

    private static StopPoint stop(String line) {
        StopPoint s = new StopPoint();
        s.StopAddress = address(line);
        return s;
    }
}
