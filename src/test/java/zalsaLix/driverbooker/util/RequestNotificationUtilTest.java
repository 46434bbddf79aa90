/*
 * Pins down isNewRequestReceived. With a null second list, as before the first load, nothing
 * counts as new. The id 1, even when repeated, is not new when the second list has it. The id 3,
 * which the second list lacks, makes the result true.
 */
package zalsaLix.driverbooker.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zalsaLix.driverbooker.util.RequestNotificationUtil.isNewRequestReceived;

public class RequestNotificationUtilTest {
    @Test
    public void onlyAnUnknownIdCountsAsNewAndNothingBeforeTheFirstLoad() {
        assertFalse(isNewRequestReceived(ids(1), null));
        assertFalse(isNewRequestReceived(ids(1, 1), ids(1, 2)));
        assertTrue(isNewRequestReceived(ids(1, 3), ids(1, 2)));
    }

    private static List<ClientRequest> ids(int... ids) {
        List<ClientRequest> list = new ArrayList<>();
        for (int id : ids) {
            ClientRequest r = new ClientRequest();
            r.BookingTransactionId = id;
            list.add(r);
        }
        return list;
    }
}
