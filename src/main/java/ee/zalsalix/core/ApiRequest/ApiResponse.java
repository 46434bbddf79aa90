/*
 * Holds the outcome of one ApiCall: its HTTP status, the deserialized body and an optional
 * ApiError. isSuccessful accepts any 2xx status, and isTimeoutOccurred tests for the 408 that
 * ApiCall sets on timeouts.
 */
package ee.zalsalix.core.ApiRequest;

import org.apache.http.HttpStatus;

public class ApiResponse<A>
{
    public A responseObject;
    private ApiError error;
    private int statusCode;

    public ApiResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isTimeoutOccurred() {
        return statusCode == HttpStatus.SC_REQUEST_TIMEOUT;
    }

    public void setError(ApiError error) {
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
