/*
 * Sends the PUT that takes a preliminary operator request for the session's driver. The body
 * carries the session token, the user id and the booking transaction id. The URL is the gateway
 * address followed by the service path, and WebServiceClient reports the outcome to the given
 * callback.
 */
package zalsaLix.driverbooker.api.request;

import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import zalsaLix.ApiRequest.Objects.TakeOperatorPreliminaryRequest;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.session.Session;

public class OperartorRequestHelper {

    public static void takeOperatorPreliminaryRequest(String gatewayAddress, int bookingTransactionId, WebServiceListener<DummyResponse> callback, Session session) {
        TakeOperatorPreliminaryRequest body = new TakeOperatorPreliminaryRequest(session.getToken(),
                session.getUserId(), bookingTransactionId);

        WebServiceClient<TakeOperatorPreliminaryRequest, DummyResponse> client = new WebServiceClient<TakeOperatorPreliminaryRequest,
                DummyResponse>(callback, body, HttpCallVerb.PUT, DummyResponse.class);
        // withUserId is false here, so the URL has no query string: just the gateway address
        // directly followed by DriverTakeOperatorPreliminaryRequest.
        client.execute(buildTakeOperatorRequestUrl(gatewayAddress, ApiService.TAKE_PRELIMINARY_REQUEST, false, session));
    }

    private static String buildTakeOperatorRequestUrl(String gatewayAddress, ApiService service, boolean withUserId, Session session) {
        StringBuilder sb = new StringBuilder();
        // Nothing is inserted between the gateway address and the path, so any separator must
        // already end gatewayAddress.
        sb.append(gatewayAddress);
        sb.append(service.getPath());

        if (withUserId) {
            sb.append("?driverId=").append(session.getUserId());
        }
        return sb.toString();
    }
}
