/*
 * Checks ApiCall against the local test server. A valid PUT must parse into the response class.
 * Three kinds of failure must come back as an ApiResponse holding a status code and an ApiError,
 * not as an exception.
 */
package ee.zalsalix.core.ApiRequest;

import android.net.Uri;

import org.junit.Test;

import ee.zalsalix.core.Encryption.RsaEncryptor;
import zalsaLix.ApiRequest.Objects.DriverValidationRequest;
import zalsaLix.ApiRequest.Objects.DriverValidationResponse;
import zalsaLix.driver.DriverTestCase;
import zalsaLix.driver.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ApiCallTest extends DriverTestCase {
    @Test
    public void okIsParsedNotFoundErrorBodyAndRefusedBecomeErrors() throws Exception {
        String api = app.getString(R.string.ApiUrl);
        // The password is encrypted with the same modulus and exponent resources the app uses.
        String password = new RsaEncryptor(app.getString(R.string.modulus), app.getString(R.string.exponent)).rsaEncrypt("secret1");
        ApiResponse<DriverValidationResponse> ok = new ApiCall<ApiRequest, DriverValidationResponse>(Uri.parse(api + "DriverValidation"))
                .DoCall(HttpCallVerb.PUT, new DriverValidationRequest("driver@example.com", password), DriverValidationResponse.class);
        assertEquals(200, ok.getStatusCode());
        assertEquals(1, ok.responseObject.UserValidation.UserId);

        // An unknown path must give 404 with a fixed message.
        ApiResponse<DummyResponse> r = get("http://localhost:8085/nowhere");
        assertEquals(404, r.getStatusCode());
        assertEquals("Service not available", r.getError().getMessage());
        // Without a token this endpoint must give 401, with both the error code and the message
        // read from the body.
        r = get(api + "DriverCompanyInfo");
        assertEquals(401, r.getStatusCode());
        assertEquals("unauthorized", r.getError().getCode());
        assertEquals("Authorization-Token names no signed-in driver", r.getError().getMessage());
        // Port 1 refuses the connection, and this must come back as status 500 with some message,
        // not as a thrown exception.
        r = get("http://localhost:1/api/DriverCompanyInfo");
        assertEquals(500, r.getStatusCode());
        assertNotNull(r.getError().getMessage());
    }

    private static ApiResponse<DummyResponse> get(String url) {
        return new ApiCall<ApiRequest, DummyResponse>(Uri.parse(url)).DoCall(HttpCallVerb.GET, new DummyGetRequest(), DummyResponse.class);
    }
}
