package microsoft.aspnet.signalr.client;

// Stands in for the old SignalR client's ErrorCallback: signalr4j's, under the old package.
public interface ErrorCallback extends com.github.signalr4j.client.ErrorCallback {
}
