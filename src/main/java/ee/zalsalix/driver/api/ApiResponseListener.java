/*
 * Joins Volley's success and error callbacks, so one object can serve as both.
 */
package ee.zalsalix.driver.api;

import com.android.volley.Response;

public interface ApiResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
