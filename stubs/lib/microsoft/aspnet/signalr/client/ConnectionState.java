package microsoft.aspnet.signalr.client;

// Stands in for the old SignalR client's ConnectionState; names match signalr4j's.
public enum ConnectionState {
    Connecting, Connected, Reconnecting, Disconnected
}
