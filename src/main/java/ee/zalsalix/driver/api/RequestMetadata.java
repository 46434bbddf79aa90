/*
 * Builder for ApiRequestMetadata. It starts as a GET that expects an array of ClientRequest, and
 * each setter returns this, so calls can be chained. Query parameters are kept in a map and joined
 * to the service path whenever getPath is called.
 */
package ee.zalsalix.driver.api;

import android.net.Uri;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driverbooker.api.ApiService;

public class RequestMetadata implements ApiRequestMetadata {

    /**
     * Backed by a HashMap, so parameter order in the query string is not fixed. Putting the same
     * name twice keeps the later value.
     */
    private final Map<String, Object> params = new HashMap<>();
    private final ApiService service;

    private boolean array;
    private int method;
    private Class responseClass;

    public RequestMetadata(ApiService service) {
        this.service = service;
        // Defaults that callers can override through the chained setters.
        method(Request.Method.GET);
        responseClass(ClientRequest.class);
        array(true);
    }

    @Override
    public int getMethod() {
        return method;
    }

    public RequestMetadata method(int method) {
        this.method = method;
        return this;
    }

    @Override
    public String getPath() {
        Uri.Builder builder = new Uri.Builder();
        // The service path is added as one encoded path segment.
        builder.appendPath(service.getPath());
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // Null values are dropped. For example, param("zone", 5) with param("from", null)
            // yields only "zone=5".
            if (value != null) {
                // The value's toString() result is URL-encoded by the builder.
                builder.appendQueryParameter(key, value.toString());
            }
        }
        return builder.build().toString();
    }

    @Override
    public Class getResponseClass() {
        return responseClass;
    }

    public RequestMetadata responseClass(Class responseClass) {
        this.responseClass = responseClass;
        return this;
    }

    @Override
    public boolean isArray() {
        return array;
    }

    public RequestMetadata array(boolean array) {
        this.array = array;
        return this;
    }

    public RequestMetadata param(String name, Object value) {
        this.params.put(name, value);
        return this;
    }
}
