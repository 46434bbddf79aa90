package zalsaLix.driverbooker.api.request;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.context.ContextProvider;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UrgentRequestListServiceTest extends DriverTestCase {
    @Test
    public void hubRequestsBeyondTheRadiusAreLeftOutOnlyWhileTheDriverPositionIsKnown() throws Exception {
        BaseRequestListService s = activate(UrgentRequestListService.class);
        int unknown = operator("POST", TARTU);
        waitFor(() -> ids(s).contains(unknown));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.437);
        here.setLongitude(24.745);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        int far = operator("POST", TARTU);
        int near = operator("POST", TARTU.replace("58.38", "59.44").replace("26.72", "24.76"));
        waitFor(() -> ids(s).contains(near));
        assertFalse(ids(s).contains(far));
    }

    private static final String TARTU = "{'Type':1,'Itinerary':{'StartAddress':{'AddressLine1':'Tartu','GeoLocation':{'Latitude':58.38,'Longitude':26.72}}}}";

    private <T extends BaseRequestListService> T activate(Class<T> type) throws Exception {
        T s = SingletonServiceFactory.getService(type, signIn());
        ContextProvider.init(app);
        s.activateService(app);
        waitFor(() -> s.isServiceActive() && !s.getRequests().isEmpty());
        return s;
    }

    private static int operator(String method, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8085/operator/booking").openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.getOutputStream().write(body.replace('\'', '"').getBytes("UTF-8"));
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream())).getAsJsonObject().get("BookingTransactionId").getAsInt();
    }

    private static Set<Integer> ids(BaseRequestListService s) {
        Set<Integer> ids = new HashSet<>();
        for (ClientRequest r : s.getRequests()) ids.add(r.BookingTransactionId);
        return ids;
    }
}
