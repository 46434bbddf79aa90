/*
 * Converts java.util.Date to and from a zone-less JSON string, read and written in the JVM's
 * default time zone; Gson calls these methods once the class is registered as the Date adapter.
 */
package ee.zalsalix.core.ApiRequest;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the server's local-time form, e.g. "2017-05-01T14:05:00". SimpleDateFormat is not
 * thread-safe, so each call makes its own.
 */
public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * This keeps no zone and no milliseconds: a Date at 14:05:00.250 writes as 14:05:00 and reads
     * back 250 ms earlier.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(new SimpleDateFormat(FORMAT, Locale.US).format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // Locale.US keeps the digits ASCII on any device locale.
            return new SimpleDateFormat(FORMAT, Locale.US).parse(json.getAsString());
        } catch (ParseException e) {
            // A malformed value such as "2017-05-01", which has no time part, becomes Gson's parse
            // failure for the whole document.
            throw new JsonParseException(e);
        }
    }
}
