package microsoft.aspnet.signalr.client;

// Stands in for the old SignalR client's Platform: signalr4j's, whose loadPlatformComponent it inherits.
public class Platform extends com.github.signalr4j.client.Platform {
}
