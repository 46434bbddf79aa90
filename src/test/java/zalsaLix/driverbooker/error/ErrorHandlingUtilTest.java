/*
 * Checks how localize turns an ApiError into text. A code with its own string resource gives that
 * text. An unknown code, or one marked not localised, falls back to the server message. With no
 * message, or no error at all, the general "Service error" text is returned.
 */
package zalsaLix.driverbooker.error;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ee.zalsalix.core.ApiRequest.ApiError;

import static org.junit.Assert.assertEquals;
import static zalsaLix.driverbooker.error.ErrorHandlingUtil.localize;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlingUtilTest {
    @Test
    public void knownCodeGivesItsTextElseTheServerMessageElseTheGeneralText() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("The order is already taken", localize(error("request_already_taken", "Booking 101 is taken"), c));
        assertEquals("Booking 101 is taken", localize(error("new_code", "Booking 101 is taken"), c));
        // Even a known code is passed through as the server's message when it marks the error as
        // not localised.
        assertEquals("Booking 101 is taken", localize(error("not_localised_business_exception", "Booking 101 is taken"), c));
        assertEquals("Service error", localize(error("new_code", null), c));
        // A null error still yields text rather than failing.
        assertEquals("Service error", localize(null, c));
    }

    private static ApiError error(String code, String message) {
        ApiError e = new ApiError();
        e.Code = code;
        e.Message = message;
        return e;
    }
}
