package ee.zalsalix.driver.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ee.zalsalix.core.ApiRequest.DateSerializer;

import java.util.Date;

/**
 * One shared Gson, with dates in the same form as ApiCall, for Volley bodies and the stored
 * session.
 */
public class GsonProvider {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateSerializer())
            .create();

    public static Gson getGson() {
        return gson;
    }
}
