/*
 * Request list for preliminary requests on their own hub, loaded from the preliminary endpoint
 * with no distance filter and no new-request notifications. Its merge does more than the base
 * merge. It keeps open preliminary requests in the list, moves a request assigned to this driver
 * into the session's taken requests, and removes closed or inactive ones from there.
 */
package zalsaLix.driverbooker.api.request;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.session.Session;

public class PreliminaryRequestListService extends BaseRequestListService {
    public PreliminaryRequestListService(Session session) {
        super(Hub.ACTIVE_PRELIMINARY_REQUESTS_LIST, session);
    }

    @Override
    protected ApiService getServiceName() {
        return ApiService.TAKE_PRELIMINARY_REQUEST;
    }

    @Override
    protected boolean isSuitableRequestType(ClientRequest request) {
        return request.isPreliminary();
    }

    @Override
    protected boolean shouldFilterByMaxDistance() {
        return false;
    }

    @Override
    protected boolean shouldNotifyAboutNewRequests() {
        return false;
    }

    /**
     * Replaces the base merge entirely, so isValidRequest is not consulted for hub messages on
     * this list.
     */
    @Override
    protected void mergeRequests(ClientRequest request) {
        // Non-preliminary messages are ignored, leaving any stored entry with that id in place.
        if (request.isPreliminary()) {
            ClientRequest existingRequest = findRequest(request.getBookingTransactionId());
            if (existingRequest != null) {
                // The old entry is always removed first; the branches below decide whether
                // anything is stored again.
                requests.remove(existingRequest.getBookingTransactionId());
            }

            boolean requestIsClosed = (request.getStatus() == RequestStatus.CancellationRequested
                    || request.getStatus() == RequestStatus.CompletedByOperator);

            // Cancellation requested, completed by operator or inactive: the request leaves both
            // the list and the session's taken requests.
            if (requestIsClosed || !request.IsActive) {
                session.removeTakenRequest(request.getBookingTransactionId(), context);
            } else {
                // A request already taken by a driver is only removed from the list; the session
                // is not touched.
                if (request.getStatus() != RequestStatus.RequestIsTakenByDriver) {
                    // getDriver() is read only when the status is RequestIsAssignedToDriver,
                    // because && stops evaluating before it otherwise.
                    boolean requestAssignedToMe = request.getStatus() == RequestStatus.RequestIsAssignedToDriver && request.getDriver().getUserId() == session.getUserId();

                    if (requestAssignedToMe) {
                        // Assigned to this driver: the request is kept among the session's taken
                        // requests instead of the open list.
                        session.addTakenRequest(request, context);
                    } else {
                        // Any other status, such as assigned to another driver, keeps the request
                        // out of the list.
                        if (request.getStatus() == RequestStatus.OperatorRequestSubmitted
                                || request.getStatus() == RequestStatus.ClientRequestSubmitted) {
                            requests.put(request.getBookingTransactionId(), request);
                        }
                    }
                }
            }
        }
    }
}
