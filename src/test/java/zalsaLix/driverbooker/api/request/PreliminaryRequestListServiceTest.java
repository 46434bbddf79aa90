package zalsaLix.driverbooker.api.request;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.context.ContextProvider;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertFalse;

public class PreliminaryRequestListServiceTest extends DriverTestCase {
    @Test
    public void assignedToMeGoesToTheSessionAssignedToOthersLeavesAndClosedLeavesTheSession() throws Exception {
        BaseRequestListService s = activate(PreliminaryRequestListService.class);
        Session session = SessionUtils.getSession(app);
        operator("PUT", "{'BookingTransactionId':103,'Action':'assign','DriverId':1}");
        operator("PUT", "{'BookingTransactionId':104,'Action':'assign','DriverId':3}");
        int added = operator("POST", "{'Type':5}");
        waitFor(() -> ids(s).equals(Collections.singleton(added)) && session.isRequestTaken(103));
        assertFalse(session.isRequestTaken(104));
        operator("PUT", "{'BookingTransactionId':103,'Action':'cancel'}");
        waitFor(() -> !session.isRequestTaken(103));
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
