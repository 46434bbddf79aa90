/*
 * Turns a failed Volley call into text for the user. parseErrorResponse reads the server's JSON
 * error body when there is one. getErrorMessage then picks the text, in order: no connection, then
 * the server's message, then a general message.
 */
package ee.zalsalix.driver.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import zalsaLix.driver.R;

public class ErrorResponseUtil {

    @NonNull
    public static String getErrorMessage(VolleyError error, ErrorResponse parsedRespone, Context context) {
        String message;
        // Compares exact classes, so only NoConnectionError itself gets the no-internet text.
        if (error.getClass().equals(NoConnectionError.class)) {
            message = context.getString(R.string.msg_no_internet);
        } else {
            // An error body that is absent or has an empty message falls through to the general
            // text.
            if (parsedRespone != null && !TextUtils.isEmpty(parsedRespone.getMessage())) {
                message = parsedRespone.getMessage();
            } else {
                // The general text is followed by the error type, for example ": TimeoutError".
                message = context.getString(R.string.err_service_general) + ": " +
                        error.getClass().getSimpleName();
            }
        }
        return message;
    }

    /**
     * Returns null when there is no response, no data, an empty body or JSON Gson cannot parse.
     */
    public static ErrorResponse parseErrorResponse(VolleyError error) {
        ErrorResponse result;
        if (error.networkResponse != null && error.networkResponse.data != null) {
            // Decodes with the platform default charset.
            String data = new String(error.networkResponse.data);
            if (TextUtils.isEmpty(data)) {
                result = null;
            } else {
                try {
                    result = GsonProvider.getGson().fromJson(data, ErrorResponse.class);
                } catch (JsonSyntaxException e) {
                    result = null;
                    // The raw body is logged to help trace replies that are not JSON.
                    Log.d("zalsalix", "Failed to parse error response body: " + e.getMessage() +
                            ". Data in body: " + data);
                }
            }

        } else {
            result = null;
        }
        return result;
    }

}
