/*
 * Checks that one getCompanyInfo call delivers its CompanyInfoCallEvent to each registered
 * listener. Two listeners each record the response object, and the test waits for both records
 * before comparing the company name.
 */
package zalsaLix.driverbooker.ApiHelpers;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import zalsaLix.ApiRequest.Objects.CompanyInfoResponse;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.session.Session;

import static org.junit.Assert.assertEquals;

public class CompanyInfoCallServiceTest extends DriverTestCase {

    @Test
    public void companyInfoReachesEveryListener() throws Exception {
        Session session = signIn();
        CompanyInfoCallService service = new CompanyInfoCallService();
        List<CompanyInfoResponse> got = new ArrayList<>();
        service.addEventListener(e -> got.add(((CompanyInfoCallEvent) e).response.responseObject));
        service.addEventListener(e -> got.add(((CompanyInfoCallEvent) e).response.responseObject));
        // The call uses the signed-in session's user id and token and the API URL from resources.
        service.getCompanyInfo(session.getUserId(), session.getToken(), app.getString(R.string.ApiUrl));
        // Two entries mean each listener got the event once.
        waitFor(() -> got.size() == 2);
        assertEquals("Zalsa Taxi", got.get(0).Name);
        assertEquals("Zalsa Taxi", got.get(1).Name);
    }
}
