/*
 * Keeps one SignalR connection per hub for the whole process and routes hub events to
 * BaseHubListener objects. addListener creates and starts a connection on first use, then
 * subscribes the listener to the hub's one event. A closed connection is restarted after five
 * seconds unless disconnectAll has set disconnectRequested. Every state change of any connection
 * is reported to HubStateListeners as a single all-connected flag. SignalR logging goes through
 * one shared ProxyingLogger.
 */
package zalsaLix.driverbooker.hub;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import zalsaLix.driver.R;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

/**
 * A helper class to hold all connections to signalR hubs.
 */
public class HubConnectionHolder {

    /**
     * Every listener subscribes to this one event name on its hub, and disconnect removes the
     * subscription by the same name.
     */
    private static final String HUB_EVENT_NAME = "requestchanged";

    /**
     * At most one connection per hub, shared across the whole process. Concurrent because the
     * SignalR state callbacks read it while addListener and disconnectAll change it.
     */
    private static final Map<Hub, ConnectionDetails> connections = new ConcurrentHashMap<Hub, ConnectionDetails>();

    /**
     * Read from resources on the first connection and kept for the life of the process. A trailing
     * slash is added if missing.
     */
    private static String baseUrl;

    private static final AggregatingStateChangeListener stateChangeListener = new AggregatingStateChangeListener();

    /**
     * Set by disconnectAll and cleared by the next addListener. The closed callback checks it to
     * decide whether to restart.
     */
    private static boolean disconnectRequested;

    private static boolean platformComponentLoaded = false;

    private static ProxyingLogger logger = new ProxyingLogger();

    /**
     * Each listener subscribes to the hub's one connection, made on the first call. If the session
     * is missing, nothing is stored, so a later call tries again.
     */
    public synchronized static void addListener(final Hub hub, final BaseHubListener<?> listener, final Context context) {
        // Cleared here so that connections made after a disconnectAll are restarted again when
        // they close.
        disconnectRequested = false;
        if(!platformComponentLoaded) {
            Platform.loadPlatformComponent(new AndroidPlatformComponent());
            platformComponentLoaded = true;
        }

        // Short-circuit: an existing connection is reused, otherwise one is created. The listener
        // subscribes only if a connection now exists.
        if(connections.containsKey(hub) || createNewConnection(hub, listener, context)) {
            getConnection(hub).proxy.subscribe(HUB_EVENT_NAME).addReceivedHandler(listener);
        }
    }

    /**
     * Returns false only when the session is missing. The entry is put in the map before start(),
     * so callbacks and getConnection see it at once. start() is not awaited; its outcome shows up
     * through the error and state callbacks.
     */
    private static boolean createNewConnection(final Hub hub, final BaseHubListener<?> listener, Context context) {
        boolean isConnectionCreated = false;

        Log.d(HubConnectionHolder.class.getSimpleName(), "Creating new connection to hub " + hub);
        if(baseUrl == null) {
            initBaseUrl(context);
        }

        Session session = SessionUtils.getSession(context);
        if(session == null){
            Log.e("zalsalix/session", "Session is null when trying to create new hub connection");
        }else{
            final HubConnection connection = new HubConnection(baseUrl, getCustomGroupToken(hub, session), false, logger);
            HubProxy proxy = connection.createHubProxy(hub.getCode());
            final ConnectionDetails cd = new ConnectionDetails(connection, proxy);
            connections.put(hub, cd);

            // Connection error
            connection.error(new ErrorCallback() {
                @Override
                public void onError(Throwable error) {
                    Log.e(HubConnectionHolder.class.getCanonicalName(), "Error on hub '" + hub.getCode() + "': " + error.toString(), error);
                }
            });

            // The one shared state listener is attached to every connection, so a change on any
            // hub re-checks all hubs.
            connection.stateChanged(stateChangeListener);

            // Connection closed: restart it after 5 seconds unless a disconnect was requested
            connection.closed(new Runnable() {
                @Override
                public void run() {
                    if(!disconnectRequested) {
                        // Timer(false) runs on a non-daemon thread, and the restart happens there
                        // 5000 ms after the close.
                        Timer timer = new Timer(false);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // A connection removed by disconnectAll meanwhile stays stopped.
                                if(getConnection(hub) != cd) {
                                    return;
                                }
                                connection.start().done(new Action<Void>() {
                                    @Override
                                    public void run(Void aVoid) throws Exception {
                                        // Only the listener whose call created the connection is
                                        // told of the reopen, not listeners added later to the
                                        // same hub.
                                        listener.onConnectionReopened();
                                    }
                                });
                            }
                        }, 5000);
                    }
                }
            });

            connection.start();
            isConnectionCreated = true;
        }

        return isConnectionCreated;
    }

    private static void initBaseUrl(Context context) {
        baseUrl = context.getString(R.string.singalrBaseUrl);
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
    }

    /**
     * Example: company id 7 and user id 42 give "customGroupToken=driver:7:42:0".
     */
    private static String getCustomGroupToken(Hub hub, Session session) {
        final int organizationId = session.getCompanyId();
        final int driverId = session.getUserId();

        final String token = "driver:" + organizationId + ":" + driverId + ":0";
        return "customGroupToken=" + token;
    }

    /**
     * The flag is set before stopping so the closed callbacks fired by stop() schedule no
     * restarts. The loop runs over a copy of the keys because disconnect removes entries as it
     * goes.
     */
    public synchronized static void disconnectAll() {
        disconnectRequested = true;

        for(Hub hub : new HashSet<Hub>(connections.keySet())) {
            disconnect(hub);
        }

        connections.clear();
    }

    /**
     * Removes the event subscription, stops the connection, then drops the entry so that
     * getConnection returns null for this hub.
     */
    private static void disconnect(Hub hub) {
        if(!connections.containsKey(hub)) {
            Log.d(HubConnectionHolder.class.getSimpleName(), "Trying to execute disconnect() on non-existing connection!");
        } else {
            final ConnectionDetails cd = getConnection(hub);
            cd.proxy.removeSubscription(HUB_EVENT_NAME);
            cd.connection.stop();
            connections.remove(hub);
        }
    }


    public static void addHubStateListener(HubStateListener callback) {
        stateChangeListener.addListener(callback);
    }

    public static void removeHubStateListener(HubStateListener callback) {
        stateChangeListener.removeListener(callback);
    }

    public static ConnectionDetails getConnection(Hub hub) {
        return connections.get(hub);
    }

    public static ProxyingLogger getLogger() {
        return logger;
    }

    /**
     * Example: with one hub Connected and one Reconnecting, the result is false and one Critical
     * line is logged. With no connections it returns true.
     */
    public static boolean areAllHubsConnected() {
        boolean isAllConnected = true;
        for (Map.Entry<Hub, ConnectionDetails> entry : connections.entrySet()) {
            if (entry.getValue().getConnection().getState() != ConnectionState.Connected) {
                if (logger != null) {
                    logger.log("Hub " + entry.getKey().getCode() + " is not connected!", LogLevel.Critical);
                }
                isAllConnected = false;
            }
        }
        return isAllConnected;
    }

    public static boolean isDisconnectRequested(){
        return disconnectRequested;
    }

    /**
     * Fans the SignalR state callback out to app listeners. oldState and newState are ignored;
     * listeners only learn whether all hubs are Connected. CopyOnWriteArrayList allows adding or
     * removing listeners while a callback iterates.
     */
    private static class AggregatingStateChangeListener implements StateChangedCallback {

        private final List<HubStateListener> listeners = new CopyOnWriteArrayList<HubStateListener>();

        public void addListener(HubStateListener listener) {
            // Duplicates are skipped, so each listener gets one call per change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(HubStateListener callback) {
            listeners.remove(callback);
        }

        @Override
        public void stateChanged(ConnectionState oldState, ConnectionState newState) {
            boolean allHubsUp = areAllHubsConnected();

            for (HubStateListener listener : listeners) {
                listener.onStateChanged(allHubsUp);
            }
        }
    }

    /**
     * Pairs a connection with the proxy made from it. The private constructor means only this
     * class creates them, and only the connection is exposed.
     */
    public static class ConnectionDetails {
        private final HubConnection connection;
        private final HubProxy proxy;

        private ConnectionDetails(HubConnection connection, HubProxy proxy) {
            this.connection = connection;
            this.proxy = proxy;
        }

        public HubConnection getConnection() {
            return connection;
        }
    }

    public static interface HubStateListener {
        void onStateChanged(boolean connected);
    }

    /**
     * Each SignalR log line goes to Android's debug log with a timestamp, then to every subscriber
     * along with its level.
     */
    public static class ProxyingLogger implements Logger {

        private List<Logger> subscribers = new CopyOnWriteArrayList<Logger>();

        @Override
        public void log(String s, LogLevel logLevel) {
            Log.d(HubConnectionHolder.class.getCanonicalName(), new Date().toString() + ": " + s);
            for (Logger subscriber : subscribers) {
                subscriber.log(s, logLevel);
            }
        }

        public void addSubscriber(Logger subscriber) {
            subscribers.add(subscriber);
        }

        public void removeSubscriber(Logger subscriber) {
            subscribers.remove(subscriber);
        }
    }
}
