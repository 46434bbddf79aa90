package zalsaLix.driver.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;

import java.util.List;

import zalsaLix.driver.R;

public class GoogleGeocoder {

    /**
     * @param latLng latitude/longitude pair
     *
     * @return one-line address representation or null if no address can be found according to the
     *         given latitude/longitude
     */
    public String reverseGeocode(@NonNull LatLng latLng, Context context) {
        // Stays null when no address is found or every lookup fails.
        String addressLine = null;
        if (!Geocoder.isPresent()) {
            //use the web service client to get geolocation info
            addressLine = reverseGeocodeFallback(latLng, context);
        } else {
            //otherwise use the platform geocoder, falling back to the web service client on failure
            List<Address> addresses = null;
            try {
                Geocoder geocoder = new Geocoder(context);
                // Asks for at most one result, so only the first address is used below.
                addresses = geocoder.getFromLocation(latLng.lat, latLng.lng, 1);
            } catch (Exception e) {
                Log.e(GoogleGeocoder.class.getSimpleName(), "Failed to reverse geocode address using geocoding service", e);
                // Any platform geocoder exception falls through to the web service lookup instead
                // of failing.
                return reverseGeocodeFallback(latLng, context);
            }

            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);

                int addressIdx = address.getMaxAddressLineIndex();
                switch (addressIdx) {
                    case -1:
                        addressLine = null;
                        break;
                    case 0:
                        addressLine = address.getAddressLine(0);
                        break;
                    default:
                        // Two or more lines: the first two are used.
                        addressLine = address.getAddressLine(0) + ", " + address.getAddressLine(1);
                        break;
                }
            }
        }
        return addressLine;
    }


    /**
     * @param latLng latitude/longitude pair
     * @param context to obtain resources
     *
     * @return one-line address representation or null if no address can be found according to the
     *         given latitude/longitude
     */
    private static String reverseGeocodeFallback(LatLng latLng, Context context) {
        String addressLine = null;

        // The API key comes from resources, so a context is required even for this static path.
        GeoApiContext geoApiContext = new GeoApiContext().setApiKey(context.getString(R.string.googleMapsApiKey));
        try {
            GeocodingResult[] results = GeocodingApi.reverseGeocode(geoApiContext, latLng).await();
            if (results != null && results.length > 0) {
                // Only the first formatted address is used; a null or empty result array leaves
                // the result null.
                addressLine = results[0].formattedAddress;
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers see only a null result.
            Log.e(GoogleGeocoder.class.getSimpleName(), "Error during reverse geocoding.", e);
        }

        return addressLine;
    }
}
