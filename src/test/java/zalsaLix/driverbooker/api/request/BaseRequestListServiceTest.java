package zalsaLix.driverbooker.api.request;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.context.ContextProvider;

public class BaseRequestListServiceTest extends DriverTestCase {
    @Test
    public void hubMessagesListOpenRequestsAndDropInactiveOrTakenOnes() throws Exception {
        BaseRequestListService s = activate(ActiveMapRequestListService.class);
        operator("POST", "{'Type':1,'IsActive':false}");
        operator("PUT", "{'BookingTransactionId':101,'Action':'assign','DriverId':3}");
        int added = operator("POST", "{'Type':4,'Status':7}");
        Set<Integer> expected = new HashSet<>(Arrays.asList(102, 110, added));
        waitFor(() -> ids(s).equals(expected));
    }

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
