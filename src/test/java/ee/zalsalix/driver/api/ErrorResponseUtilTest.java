/*
 * Fixes the order in which ErrorResponseUtil picks the text for a Volley error. A Message parsed
 * from the body comes first, then the no-connection text, then a general text naming the error
 * class.
 */
package ee.zalsalix.driver.api;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ErrorResponseUtilTest {
    @Test
    public void serverMessageElseNoInternetElseGeneralTextWithTheErrorClass() {
        // A JSON body with a Message is shown exactly as the server wrote it.
        assertEquals("Booking 101 is taken", message(new ServerError(new NetworkResponse(
                "{\"Code\":\"request_already_taken\",\"Message\":\"Booking 101 is taken\"}".getBytes()))));
        assertEquals("No internet connection", message(new NoConnectionError()));
        // A body that is not JSON yields no message, so the general text with the class's simple
        // name is used.
        assertEquals("Service error: ServerError", message(new ServerError(new NetworkResponse("Bad gateway".getBytes()))));
        // A timeout has no body and is not a NoConnectionError, so it also falls through to the
        // general text.
        assertEquals("Service error: TimeoutError", message(new TimeoutError()));
    }

    private static String message(VolleyError e) {
        return ErrorResponseUtil.getErrorMessage(e, ErrorResponseUtil.parseErrorResponse(e), RuntimeEnvironment.getApplication());
    }
}
