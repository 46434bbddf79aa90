package microsoft.aspnet.signalr.client;

// Stands in for the old SignalR client's LogLevel; names match signalr4j's.
public enum LogLevel {
    Critical, Information, Verbose
}
