/*
 * Sends one JSON API call through Volley and turns the reply into a Java object. The caller gives
 * an ApiRequestMetadata for the method, path, response class and array flag, plus an optional body
 * that Gson serializes. One ApiResponseListener receives both the success and the failure. Each
 * request carries the session token unless setAnonymous(true) is called before the request is
 * sent.
 */
package ee.zalsalix.driver.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalsaLix.driver.R;
import zalsaLix.driverbooker.session.SessionUtils;

public class ApiRequest extends JsonRequest {

    private final ApiRequestMetadata requestMetadata;
    private final Context context;

    private boolean anonymous = false;

    public <T> ApiRequest(ApiRequestMetadata requestMetadata, Object requestBody,
                      Context context, ApiResponseListener<T> responseListener) {
        // The URL is the ApiUrl string resource followed directly by the metadata path. The same
        // listener fills both of Volley's callback slots, which works because ApiResponseListener
        // extends both interfaces.
        super(
                requestMetadata.getMethod(),
                context.getString(R.string.ApiUrl) + requestMetadata.getPath(),
                asJson(requestBody),
                responseListener,
                responseListener
        );
        this.requestMetadata = requestMetadata;
        this.context = context;
        // The first timeout is 15 seconds and Volley retries up to 3 times, so one call can be
        // attempted 4 times before the error listener fires.
        setRetryPolicy(new DefaultRetryPolicy(
                15000,
                3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public <T> ApiRequest(ApiRequestMetadata requestMetadata, Context context,
                      ApiResponseListener<T> responseListener) {
        // Used for calls without a body; asJson turns the null body into a null string.
        this(requestMetadata, null, context, responseListener);
    }

    private static String asJson(Object object) {
        // A null string makes Volley send no request body.
        if (object == null) {
            return null;
        }
        return GsonProvider.getGson().toJson(object);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Response result;

        // When the metadata names void.class, the reply body is ignored and the listener receives
        // null.
        if (void.class.equals(requestMetadata.getResponseClass())) {
            result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            try {
                // The bytes are decoded with the charset from the Content-Type header, or with
                // Volley's default charset when the header names none.
                String jsonString = new String(
                        response.data,
                        HttpHeaderParser.parseCharset(response.headers)
                );
                Class responseClass = requestMetadata.getResponseClass();
                // An array body is read into an ArrayList of the response class, any other body
                // into the response class itself.
                Type parameterized = requestMetadata.isArray() ? new ListParameterizedType(responseClass) : responseClass;
                Object responseObject = GsonProvider.getGson().fromJson(
                        jsonString,
                        parameterized
                );
                result = Response.success(
                        responseObject,
                        HttpHeaderParser.parseCacheHeaders(response)
                );
            } catch (UnsupportedEncodingException e) {
                // Reached only when the header names a charset the platform cannot decode; the
                // error goes to the listener's error callback.
                result = Response.error(new ParseError(e));
            }

        }

        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Anonymous requests send only the default headers from the superclass. Other requests get
        // a new map that holds only the token.
        if (anonymous) {
            return super.getHeaders();
        } else {
            Map<String, String> headers = new HashMap<>();
            try {
                headers.put("Authorization-Token", SessionUtils.getSession(context).getToken());
            } catch (Exception e) {
                // A failure to read the session is logged, not thrown, and the request goes out
                // without the token header.
                Log.e(getClass().getSimpleName(), "Error generating token", e);
            }
            return headers;
        }
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Lets Gson build an ArrayList<T> when T is known only at run time, which a Class alone cannot
     * express. With ClientRequest it describes ArrayList<ClientRequest>.
     */
    private static class ListParameterizedType implements ParameterizedType {

        private Type type;

        private ListParameterizedType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[] {type};
        }

        @Override
        public Type getOwnerType() {
            // ArrayList is a top-level class, so there is no owner type.
            return null;
        }

        @Override
        public Type getRawType() {
            return ArrayList.class;
        }
    }
}
