/*
 * Holds the live set of open client requests for one hub, keyed by booking transaction id.
 * activateService either reuses an already connected hub or registers a hub listener and loads the
 * full list over the API. After that, each hub message is merged on its own Timer thread after the
 * driver's request delay, and a reconnect triggers a full reload. Each change reaches the
 * registered listeners as a fresh list copy. Subclasses choose the endpoint, the accepted request
 * types, the distance filter and whether new requests raise repeated notifications.
 */
package zalsaLix.driverbooker.api.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import ee.zalsalix.driver.api.ApiRequest;
import ee.zalsalix.driver.api.ApiResponseListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.VolleySingleton;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.context.ContextProvider;
import zalsaLix.driverbooker.hub.BaseHubListener;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.hub.HubConnectionHolder;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;
import zalsaLix.driverbooker.util.RequestNotificationUtil;

import microsoft.aspnet.signalr.client.ConnectionState;

/**
 * Keeps the list of client requests received from a hub and from the API.
 * When a new request appears in the list a notification may be shown,
 * and registered listeners are informed about list updates.
 */
public abstract class BaseRequestListService {
    /**
     * Keyed by booking transaction id, so a request with a known id replaces the earlier entry. It
     * is concurrent because Timer threads write it while other threads read it.
     */
    protected final Map<Integer, ClientRequest> requests = new ConcurrentHashMap<>();
    /**
     * Copy-on-write because the hub Timer threads hand out updates while screens add and remove
     * listeners.
     */
    private final List<RequestListUpdateListener> requestListUpdateListeners = new CopyOnWriteArrayList<>();
    private final Hub hub;
    /**
     * Becomes true after the first successful API load; addRequestListUpdateListener sends an
     * immediate list only once it is set.
     */
    private boolean started;
    protected final Session session;
    /**
     * Null until activateService runs, and then taken from ContextProvider rather than from the
     * argument.
     */
    protected Context context;

    public BaseRequestListService(Hub hub, Session session) {
        this.hub = hub;
        this.session = session;
    }

    public boolean isServiceActive() {
        HubConnectionHolder.ConnectionDetails connectionDetails = HubConnectionHolder.getConnection(hub);
        // True only when this hub has a connection object whose state is Connected; a connecting
        // or reconnecting hub counts as inactive.
        return !(connectionDetails == null || connectionDetails.getConnection() == null) && connectionDetails.getConnection().getState() == ConnectionState.Connected;
    }

    /**
     * Synchronized so that concurrent activations run one after the other.
     */
    public synchronized void activateService(Context context) {
        this.context = ContextProvider.getContext();

        if (isServiceActive()) {
            // With the hub already connected, no listener is added and no load is made; listeners
            // just receive the current list again.
            notifyListeners();
        } else {
            HubEventListener hubEventListener = new HubEventListener(hub, ClientRequest.class);
            HubConnectionHolder.addListener(hub, hubEventListener, context);
            // onActivate=true suppresses the new-request notification for this load, so activation
            // itself never announces requests.
            loadRequests(true);
        }
    }

    protected boolean isInSubmittedStatus(ClientRequest request) {
        // Only these two statuses count as open; a request with any other status is dropped on
        // merge.
        return request.Status == RequestStatus.ClientRequestSubmitted || request.Status == RequestStatus.OperatorRequestSubmitted;
    }

    protected abstract boolean isSuitableRequestType(ClientRequest request);

    protected abstract ApiService getServiceName();

    protected abstract boolean shouldFilterByMaxDistance();

    protected abstract boolean shouldNotifyAboutNewRequests();

    public void forceRefresh() {
        // Snapshot of the known requests, used for the comparison below.
        List<ClientRequest> knownRequests = new ArrayList<ClientRequest>(requests.values());
        // Passing false lets the load's own response announce the first unknown request.
        loadRequests(false);

        if (shouldNotifyAboutNewRequests() && RequestNotificationUtil.isNewRequestReceived(requests.values(), knownRequests)) {
            RequestNotificationUtil.notify(context, null);
        }
    }

    public void addRequestListUpdateListener(RequestListUpdateListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice still gives one
        // callback per update.
        if (!requestListUpdateListeners.contains(listener)) {
            requestListUpdateListeners.add(listener);
        }

        // A listener added after the first load gets the current list at once; before that, it
        // waits for the load's notifyListeners.
        if (started) {
            listener.onRequestListUpdated(new ArrayList<ClientRequest>(requests.values()));
        }
    }

    public void removeRequestListUpdateListener(RequestListUpdateListener listener) {
        requestListUpdateListeners.remove(listener);
    }

    /**
     * Returns a copy of the current requests.
     */
    public List<ClientRequest> getRequests() {
        return new ArrayList<ClientRequest>(requests.values());
    }

    /**
     * Returns the request with specified trxid, or null.
     */
    public ClientRequest findRequest(int trxid) {
        return requests.get(trxid);
    }

    /**merge single object*/
    protected void mergeRequests(ClientRequest request) {
        // Replace or drop: any entry with this id is removed first, and the incoming one is stored
        // only if valid. For example, id 42 stored as submitted is removed when a message for 42
        // arrives with IsActive false, and nothing replaces it.
        ClientRequest existingRequest = findRequest(request.getBookingTransactionId());
        boolean isRequestValid = isValidRequest(request);

        if (existingRequest != null) {
            requests.remove(existingRequest.getBookingTransactionId());
        }

        if (isRequestValid) {
            requests.put(request.getBookingTransactionId(), request);
        }
    }

    /**merge list of objects*/
    protected void mergeRequests(List<ClientRequest> requests_) {
        for (ClientRequest request : requests_) {
            mergeRequests(request);
        }
    }

    protected boolean isValidRequest(ClientRequest request) {
        // All three must hold: the active flag, an open submitted status, and a type the subclass
        // accepts.
        return request.IsActive && isInSubmittedStatus(request) && isSuitableRequestType(request);
    }

    private void notifyListeners() {
        for (RequestListUpdateListener listener : requestListUpdateListeners) {
            // Each listener gets its own copy, so changing it affects neither the map nor other
            // listeners. Callbacks run on the caller's thread, which is a Timer thread for hub
            // messages.
            listener.onRequestListUpdated(new ArrayList<ClientRequest>(requests.values()));
        }
    }

    private void loadRequests(final boolean onActivate) {
        // Without a session nothing is queued, so started stays false and listeners receive
        // nothing.
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when trying to load requests");
            return;
        }

        // The query's session comes from SessionUtils, not from the session field; the endpoint
        // and the distance flag come from the subclass.
        ClientRequestMetadata clientRequestMetadata = new ClientRequestMetadata(SessionUtils.getSession(context), getServiceName(), shouldFilterByMaxDistance());
        ApiResponseListener<List<ClientRequest>> apiResponseListener = new ApiResponseListener<List<ClientRequest>>() {
            @Override
            public void onResponse(List<ClientRequest> response) {
                // look for unknown requests BEFORE refreshing the list
                if (!onActivate && shouldNotifyAboutNewRequests()) {
                    ClientRequest newRequest = getFirstNewRequest(response);

                    if (newRequest != null) {
                        RequestNotificationUtil.notify(context, newRequest);
                    }
                }

                // A full load replaces the map with the server's list as given; unlike hub merges,
                // these entries do not pass through isValidRequest.
                requests.clear();
                for (ClientRequest request : response) {
                    requests.put(request.getBookingTransactionId(), request);
                }
                notifyListeners();
                // Set after notifying, so any listener added from now on gets the list
                // immediately.
                started = true;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the map and the started flag keep their previous
                // values.
                Log.d(BaseRequestListService.class.getSimpleName(), "Error loading requests", error);
            }
        };

        ApiRequest request = new ApiRequest(clientRequestMetadata, context, apiResponseListener);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    private ClientRequest getFirstNewRequest(List<ClientRequest> response) {
        // Returns the first response entry whose id is not in the map, in response order. It
        // returns null when every id is known or the response is empty, so only one new request is
        // announced per load.
        ClientRequest newRequest = null;
        for (ClientRequest request : response) {
            ClientRequest existingRequest = findRequest(request.BookingTransactionId);
            if (existingRequest == null) {
                newRequest = request;
                break;
            }
        }

        return newRequest;
    }

    protected void mergeRequestsAndNotify(final ClientRequest event) {
        // Growth in size is the only sign of a new request. An update to a known id removes it and
        // adds it back, so the size stays the same. For example, a map of 2 that merges a new
        // valid id grows to 3 and starts a timer, while an update to a known id leaves 2 and
        // starts none.
        int requestsCountBeforeAdd = requests.size();
        mergeRequests(event);

        // A notification timer starts only if the merge grew the map, the subclass notifies, and
        // the status is not 15. It fires at once, then every 10000 ms, until NotificationTimerTask
        // cancels the timer.
        if (requestsCountBeforeAdd < requests.size() && shouldNotifyAboutNewRequests() && event.getStatus() != RequestStatus.RequestIsAssignedToDriver) {
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new NotificationTimerTask(event.BookingTransactionId, timer), 0, 10000);
        }
    }

    public interface RequestListUpdateListener extends Serializable {
        /**
         * Receives a fresh copy of the whole list on each update.
         */
        void onRequestListUpdated(List<ClientRequest> requests);
    }

    private class HubEventListener extends BaseHubListener<ClientRequest> {

        public HubEventListener(Hub hub, Class<ClientRequest> clientRequestClass) {
            super(hub, clientRequestClass);
        }

        @Override
        public void onMessage(final ClientRequest clientRequest) {
            // The delay is in seconds from the driver info, or 0 when none is loaded; the *1000
            // below converts it to Timer milliseconds. For example, a delay of 5 holds each
            // message for 5000 ms before it reaches the list.
            Integer taxiRequestDelay = session.getDriverInfo() == null ? 0 : session.getDriverInfo().getTaxiRequestDelay();

            // Each message gets its own Timer thread, so the merge and the listener callbacks run
            // there, not on the hub thread. The timer is cancelled after its one run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    mergeRequestsAndNotify(clientRequest);
                    // Listeners are told after every message, even when the merge changed nothing.
                    notifyListeners();
                }
            }, taxiRequestDelay * 1000);
        }

        @Override
        public void onConnectionReopened() {
            // A reconnect reloads the whole list from the API instead of relying on hub messages
            // alone.
            forceRefresh();
        }
    }

    /**
     * Repeats the notification for one request id, looking the request up on each run so that
     * changes since scheduling are seen.
     */
    private class NotificationTimerTask extends TimerTask {
        private final int bookingTransactionId;
        private final Timer timer;
        /**
         * Runs counted so far; with the 10000 ms period, runs 1 to 3 notify at 0, 10 and 20
         * seconds, and run 4 cancels the timer.
         */
        private int count;


        public NotificationTimerTask(int bookingTransactionId, Timer timer) {
            this.bookingTransactionId = bookingTransactionId;
            this.timer = timer;
        }

        @Override
        public void run() {
            count++;
            ClientRequest request = findRequest(bookingTransactionId);
            session.getSelectedRequest();
            boolean isBusy = false;
            // notify at most 3 times while the request is still open
            if (count > 3 || HubConnectionHolder.isDisconnectRequested() || request == null || request.isTaken()) {
                timer.cancel();
            } else if (!isBusy) {
                RequestNotificationUtil.notify(context, request);
            }
        }

    }
}
