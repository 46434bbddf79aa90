package microsoft.aspnet.signalr.client;

// Stands in for the old SignalR client's StateChangedCallback.
public interface StateChangedCallback {
    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
