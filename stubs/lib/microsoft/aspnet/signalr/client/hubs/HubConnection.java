/*
 * Forwards each call to signalr4j's HubConnection, mapping log levels and states by name; start
 * always long-polls, unlike the old client, whose start picks a transport itself.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.transport.LongPollingTransport;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.StateChangedCallback;

// Stands in for the old SignalR client's HubConnection: hands on to signalr4j's, which connects by long polling.
public class HubConnection {
    private final com.github.signalr4j.client.hubs.HubConnection connection;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        connection = new com.github.signalr4j.client.hubs.HubConnection(url, queryString, useDefaultUrl,
                (message, level) -> logger.log(message, LogLevel.valueOf(level.name())));
    }

    public HubProxy createHubProxy(String hubName) {
        return new HubProxy(connection.createHubProxy(hubName));
    }

    public void error(ErrorCallback callback) {
        connection.error(callback);
    }

    public void stateChanged(StateChangedCallback callback) {
        connection.stateChanged((oldState, newState) -> callback.stateChanged(state(oldState), state(newState)));
    }

    public void closed(Runnable handler) {
        connection.closed(handler);
    }

    /** signalr4j's plain start() tries WebSockets only and gives up when they fail. */
    public SignalRFuture<Void> start() {
        return connection.start(new LongPollingTransport(connection.getLogger()));
    }

    public void stop() {
        connection.stop();
    }

    public ConnectionState getState() {
        return state(connection.getState());
    }

    private static ConnectionState state(com.github.signalr4j.client.ConnectionState state) {
        return ConnectionState.valueOf(state.name());
    }
}
