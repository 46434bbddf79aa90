/*
 * Base for typed handlers of SignalR hub events. run takes the first received argument, logs it
 * with the hub name, parses it with Gson into the subclass's type and passes it to onMessage.
 * HubConnectionHolder calls onConnectionReopened after restarting a connection.
 */
package zalsaLix.driverbooker.hub;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import microsoft.aspnet.signalr.client.Action;

/**
 * Typed subscription to a hub event.
 */
public abstract class BaseHubListener<T> implements Action<JsonElement[]>
{
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private final Class<T> clazz;
    private final Hub hub;

    public BaseHubListener(Hub hub, Class<T> clazz) {
        this.hub = hub;
        this.clazz = clazz;
    }

    public void run(JsonElement[] msg) throws Exception {
        final JsonElement msgObject = msg[0];

        Log.i("TrafficLogger", "Message received in " + hub.name() + " " + msgObject.toString());
        onMessage(gson.fromJson(msgObject, clazz));
    }

    public abstract void onMessage(T message);

    public void onConnectionReopened() {}
}
