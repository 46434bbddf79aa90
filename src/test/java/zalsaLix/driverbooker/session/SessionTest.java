/*
 * Checks that a signed-in Session keeps a taken request only once even when it is added twice, and
 * that removing it clears it both in memory and in storage. stored() reads the saved copy back by
 * parsing the JSON under the "session" key of the default shared preferences, so the assertions on
 * it check what was written.
 */
package zalsaLix.driverbooker.session;

import android.preference.PreferenceManager;

import org.junit.Test;

import ee.zalsalix.driver.api.GsonProvider;
import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.DriverTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SessionTest extends DriverTestCase {
    @Test
    public void takenRequestsAreAddedOnceRemovedAndStored() throws Exception {
        Session session = signIn();
        int before = stored().getTakenRequests().size();
        ClientRequest r = new ClientRequest();
        r.BookingTransactionId = 103;
        session.addTakenRequest(r, app);
        // The second add of the same request must not grow the list: the assertion below expects
        // before + 1, not before + 2.
        session.addTakenRequest(r, app);
        assertEquals(before + 1, stored().getTakenRequests().size());
        assertTrue(stored().isRequestTaken(103));

        session.removeTakenRequest(103, app);
        assertFalse(session.isRequestTaken(103));
        assertFalse(stored().isRequestTaken(103));
        assertEquals(before, stored().getTakenRequests().size());
    }

    private Session stored() {
        return GsonProvider.getGson().fromJson(PreferenceManager.getDefaultSharedPreferences(app).getString("session", null), Session.class);
    }
}
