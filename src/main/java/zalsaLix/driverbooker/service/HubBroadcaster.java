/*
 * Fans out booking-transaction-changed hub events to a set of listeners. One instance is
 * registered with the hub, and each message or reconnect it receives is passed on to every
 * listener currently in the set.
 */
package zalsaLix.driverbooker.service;

import java.util.HashSet;
import java.util.Set;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driverbooker.hub.BaseHubListener;
import zalsaLix.driverbooker.hub.Hub;

class HubBroadcaster extends BaseHubListener<ClientRequest> {

    /**
     * Because this is a HashSet, a listener added twice gets each event once, and delivery order
     * is unspecified.
     */
    private final Set<BaseHubListener<ClientRequest>> listeners = new HashSet<>();

    public HubBroadcaster() {
        super(Hub.BOOKING_TRANSACTION_CHANGED, ClientRequest.class);
    }

    @Override
    public void onMessage(ClientRequest message) {
        for (BaseHubListener<ClientRequest> listener : listeners) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onConnectionReopened() {
        for (BaseHubListener<ClientRequest> listener : listeners) {
            listener.onConnectionReopened();
        }
    }

    public void addListener(BaseHubListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BaseHubListener listener) {
        listeners.remove(listener);
    }
}
