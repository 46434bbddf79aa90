/*
 * Base listener for API calls. On failure it parses the error body, builds a message with
 * ErrorResponseUtil, logs it with the request path and can show it as a toast. Subclasses supply
 * the context and the path, and can override success handling and the toast choice.
 */
package ee.zalsalix.driver.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;

public abstract class ResponseListener<T> implements ApiResponseListener<T> {

    @Override
    public void onErrorResponse(VolleyError error) {
        ErrorResponse errorResponse = ErrorResponseUtil.parseErrorResponse(error);
        // Passes the parsed body, which may be null, to the overload that subclasses can override.
        onErrorResponse(error, errorResponse);

    }

    protected void onErrorResponse(VolleyError error, ErrorResponse errorResponse) {
        String errorMessage = ErrorResponseUtil.getErrorMessage(
                error,
                errorResponse,
                getContext()
        );
        Log.e("zalsalix/volley", "Request to " + getRequestPath() + " has failed: " + errorMessage);
        if (showToast()) {
            // Needs a Context from getContext() that can show a toast, since this runs on the
            // failure path.
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResponse(T response) {

    }

    protected boolean showToast() {
        // Override and return false to log failures without showing them to the user.
        return true;
    }

    protected abstract String getRequestPath();

    protected abstract Context getContext();
}
