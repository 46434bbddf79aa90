package microsoft.aspnet.signalr.client.hubs;

import com.github.signalr4j.client.hubs.Subscription;

// Stands in for the old SignalR client's HubProxy: hands on to signalr4j's.
public class HubProxy {
    private final com.github.signalr4j.client.hubs.HubProxy proxy;

    HubProxy(com.github.signalr4j.client.hubs.HubProxy proxy) {
        this.proxy = proxy;
    }

    public Subscription subscribe(String eventName) {
        return proxy.subscribe(eventName);
    }

    public void removeSubscription(String eventName) {
        proxy.removeSubscription(eventName);
    }
}
