package microsoft.aspnet.signalr.client;

// Stands in for the old SignalR client's Logger.
public interface Logger {
    void log(String message, LogLevel level);
}
