/*
 * Request list that follows the active instant requests hub and keeps URGENT and CLIENT_URGENT
 * requests. Unlike UrgentRequestListService, it loads them with no distance parameter and raises
 * no new-request notifications.
 */
package zalsaLix.driverbooker.api.request;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.model.RequestType;
import zalsaLix.driverbooker.session.Session;

public class ActiveMapRequestListService extends BaseRequestListService {
    public ActiveMapRequestListService(Session session) {
        super(Hub.ACTIVE_INSTANT_REQUESTS_LIST, session);
    }

    @Override
    protected ApiService getServiceName() {
        return ApiService.TAKE_REQUEST;
    }

    @Override
    protected boolean isSuitableRequestType(ClientRequest request) {
        return ( (request.Type == RequestType.URGENT) || (request.Type == RequestType.CLIENT_URGENT));
    }

    @Override
    protected boolean shouldFilterByMaxDistance() {
        // False leaves distanceKm out of the query built by ClientRequestMetadata, and the base
        // isValidRequest applies no radius check here.
        return false;
    }

    @Override
    protected boolean shouldNotifyAboutNewRequests() {
        return false;
    }
}
