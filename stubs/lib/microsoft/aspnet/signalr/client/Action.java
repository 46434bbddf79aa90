package microsoft.aspnet.signalr.client;

// Stands in for the old SignalR client's Action: signalr4j's, under the old package.
public interface Action<E> extends com.github.signalr4j.client.Action<E> {
}
