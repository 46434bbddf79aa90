/*
 * Sends one HTTP request to a fixed URI and turns the reply into an ApiResponse. DoCall builds a
 * GET, POST or PUT request, and for POST and PUT serializes the ApiRequest to a JSON body with a
 * Gson instance that handles Date through DateSerializer. It then adds headers from the request's
 * flags and runs the request on a new DefaultHttpClient. Send failures become 408 or 500
 * responses, a 200 body is deserialized into the caller's class, and other bodies become an
 * ApiError. Setup errors and failures while reading the reply are logged and yield null.
 * getNewHttpClient builds a separate client with a custom SSL socket factory and is not called by
 * DoCall.
 */
package ee.zalsalix.core.ApiRequest;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("ALL")
public class ApiCall<A extends ApiRequest, B extends Object> {

    /**
     * Target of every call made through this instance; GET sends it unchanged, since no query
     * parameters are passed.
     */
    private final Uri _uri;
    public static final String REST_RESULT = "";

    public ApiCall(Uri uri) {
        this._uri = uri;
    }


    /**
     * Returns a response whenever a request was built and sent, including after a network failure.
     * It returns null for other verbs, or when an exception escapes the inner handling, such as a
     * bad URI or an IOException while reading the body. responseObj is the class a 200 body is
     * deserialized into.
     */
    public ApiResponse<B> DoCall(HttpCallVerb verb, ApiRequest _request, Class<B> responseObj){
        HttpRequestBase request = null;

        try {
            // One Gson per call, used both for the request body and for the reply.
            Gson gson = createGson();

            switch(verb){
                case GET:
                    request = new HttpGet();
                    // Params are null, so the URI is set without a query string.
                    attachUriWithQuery(request, _uri, null);
                    break;

                case POST:
                    request = new HttpPost();
                    // Converting the Uri can throw URISyntaxException, which is caught below and
                    // makes the method return null.
                    request.setURI(new URI(_uri.toString()));
                    HttpPost postRequest = (HttpPost)request;

                    StringEntity se = getRequestEntity(_request, gson);
                    postRequest.setEntity(se);
                    break;

                case PUT:
                    request = new HttpPut();
                    request.setURI(new URI(_uri.toString()));
                    HttpPut putRequest = (HttpPut)request;

                    StringEntity seput = getRequestEntity(_request, gson);
                    putRequest.setEntity(seput);
                    break;

                // Any other verb leaves request null, so nothing is sent and the method returns
                // null.
                default:
                    break;
            }

            if (request != null) {
                // Both flags default to true in ApiRequest, so a GET also gets the JSON
                // content-type header unless IsJson is turned off.
                if (_request.IsJson)
                    request.setHeader("Content-type", "application/json");

                if (_request.IsTokenEnabled)
                    request.addHeader("Authorization-Token", _request.GetToken());

                // A new client per call with its own connection manager, shut down before each
                // return below.
                HttpClient client = new DefaultHttpClient();

                // Set timeout so HttpClient will never run infinitely without response
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
                // The connect attempt gives up after 5 s, and a read gives up after 20 s with no
                // data.
                HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
                HttpResponse response = null;

                try {
                    response = client.execute(request);

                } catch (Exception e) {
                    // Status 0 is replaced below, so a failed send reports 408 or 500. For
                    // example, a ConnectTimeoutException gives 408, which isTimeoutOccurred
                    // reports, while an UnknownHostException gives 500.
                    ApiResponse<B> apiResponse = new ApiResponse<B>(0);
                    ApiError error = new ApiError();
                    // Some exceptions carry no message, so the class name, such as
                    // NullPointerException, is used instead.
                    error.setMessage(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                    apiResponse.setError(error);
                    if(e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException)
                        apiResponse.setStatusCode(HttpStatus.SC_REQUEST_TIMEOUT);
                    else
                        apiResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    client.getConnectionManager().shutdown();
                    return apiResponse;
                }

                HttpEntity responseEntity = response.getEntity();
                StatusLine responseStatus = response.getStatusLine();
                // 0 stands for a reply without a status line, and isSuccessful then returns false.
                int statusCode = responseStatus != null ? responseStatus.getStatusCode() : 0;

                ApiResponse<B> apiResponse = new ApiResponse<B>(statusCode);

                // Without a body, neither responseObject nor error is set, so callers see only the
                // status.
                if (responseEntity != null) {
                    String strResponse = EntityUtils.toString(responseEntity);
                    // Logs the character count of the decoded body, not its byte count.
                    Log.i("TrafficLogger", "Response length from " + _uri + " : " + (strResponse == null ? 0 : strResponse.length()));

                    // Only exactly 200 is deserialized; a 201 or 204 with a body goes to
                    // parseError like any error status.
                    if(statusCode == HttpStatus.SC_OK) {
                        parseResponse(responseObj, gson, apiResponse, strResponse);
                    }
                    else if(statusCode == HttpStatus.SC_NOT_FOUND) {
                        // A 404 gets a fixed message and its body is ignored.
                        ApiError error =  new ApiError();
                        error.setMessage("Service not available");
                        apiResponse.setError(error);
                    }
                    else if(apiResponse.getError() == null){
                        apiResponse.setError(parseError(gson, strResponse));
                    }
                }

                // The body has been read, so the client's connections can be closed.
                client.getConnectionManager().shutdown();
                return apiResponse;
            }

        } catch (URISyntaxException e) {
            Log.e(ApiCall.class.getName(), "URI syntax was incorrect. " + verb.toString() + ": " + _uri.toString(), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(ApiCall.class.getName(), "A UrlEncodedFormEntity was created with an unsupported encoding.", e);
        } catch (ClientProtocolException e) {
            Log.e(ApiCall.class.getName(), "There was a problem when sending the request.", e);
        } catch (IOException e) {
            Log.e(ApiCall.class.getName(), "There was a problem when sending the request.", e);
        } catch (Exception e) {
            Log.e(ApiCall.class.getName(), "General error when sending the request.", e);
        }

        return null;
    }

    @NonNull
    private StringEntity getRequestEntity(ApiRequest _request, Gson gson) throws UnsupportedEncodingException {
        // Gson writes every non-transient field, so the body holds the fields declared in
        // ApiRequest as well as those of the subclass.
        String jsonData = gson.toJson(_request);
        StringEntity se = new StringEntity(jsonData, "UTF-8");
        // getContentLength is the UTF-8 byte count, which can exceed the character count of
        // jsonData.
        Log.i("TrafficLogger", "Request length to " + _uri + " : " + se.getContentLength());
        return se;
    }

    private void parseResponse(Class<B> responseObj, Gson gson, ApiResponse<B> apiResponse, String strResponse) {
        try
        {
            // If parsing fails, responseObject stays null while the status stays 200, so
            // isSuccessful is true with no object.
            apiResponse.responseObject = gson.fromJson(strResponse, responseObj);
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "Deserialization failure: " + e.getMessage());
        }
    }

    private ApiError parseError(Gson gson, String strResponse) {
        ApiError apiError;
        try
        {
            // A body that is not ApiError JSON is replaced by a synthetic error instead of an
            // exception.
            apiError = gson.fromJson(strResponse, ApiError.class);
        }
        catch (Exception e)
        {
            String message = "ApiError deserialization failure: " + e.getMessage();
            Log.e(getClass().getName(), message);
            apiError = new ApiError();
            // This fixed code lets callers tell a failed parse apart from an error code sent by
            // the server.
            apiError.Code = "failed_to_parse_error_response";
            apiError.Message = message;
        }
        return apiError;
    }

    private Gson createGson() {
        GsonBuilder gsonb = new GsonBuilder();
        // Date values are read and written through DateSerializer instead of Gson's default date
        // handling.
        gsonb.registerTypeAdapter(Date.class, new DateSerializer());
        return gsonb.create();
    }

    /**
     * Sets the request URI and appends each non-null Bundle entry as a query parameter. On a
     * URISyntaxException the error is logged and the URI stays unset.
     */
    private void attachUriWithQuery(HttpRequestBase request, Uri uri, Bundle params) {
        try {
            if (params == null) {
                request.setURI(new URI(uri.toString()));
            }
            else {
                Uri.Builder uriBuilder = uri.buildUpon();
                for (BasicNameValuePair param : paramsToList(params)) {
                    // The builder encodes names and values; for example, key q with value a b
                    // yields ?q=a%20b.
                    uriBuilder.appendQueryParameter(param.getName(), param.getValue());
                }
                uri = uriBuilder.build();
                request.setURI(new URI(uri.toString()));
            }
        } catch (URISyntaxException e) {
            Log.e(ApiCall.class.getName(), "URI syntax was incorrect: " + uri.toString(), e);
        }
    }

    private List<BasicNameValuePair> paramsToList(Bundle params) {
        ArrayList<BasicNameValuePair> formList = new ArrayList<BasicNameValuePair>(params.size());
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value != null) {
                // Values are sent through toString, so an int 5 in the Bundle becomes 5; entries
                // with null values are skipped.
                formList.add(new BasicNameValuePair(key, value.toString()));
            }
        }
        return formList;
    }


    /**
     * Builds a client that uses a thread-safe connection manager, HTTP/1.1 with UTF-8 content,
     * plain sockets on port 80 and CustomSSLSocketFactory on port 443.
     */
    public HttpClient getNewHttpClient() {
        DefaultHttpClient ret;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty key store, which is then handed to
            // CustomSSLSocketFactory.
            trustStore.load(null, null);

            SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any setup failure falls back to a default client, without the scheme registry or
            // socket factory above.
            ret = new DefaultHttpClient();
        }

        return ret;
    }
}
