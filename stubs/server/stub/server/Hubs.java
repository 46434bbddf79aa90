// Stands in for the backend's SignalR hubs (protocol 1.3, long polling only): negotiate, connect,
// poll, reconnect and abort under /signalr/, and "requestchanged" messages pushed to every
// connection of a hub, or only to those of one customGroupToken.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

final class Hubs {

    private static final List<String> HUBS = Arrays.asList("BookingTransactionChangedHub",
            "ActiveInstantRequestsListHub", "ActivePreliminaryRequestsListHub", "RequestIsAssignedToDriverHub");
    private static final long POLL_HOLD_MS = 2000, FORGET_AFTER_MS = 60000;

    /** One client connection; seq is the id of its last message, queue holds the unacknowledged ones. */
    private static final class Connection {
        final String hub;
        final String group;
        final ArrayDeque<JsonObject> queue = new ArrayDeque<>();
        volatile long seen = System.currentTimeMillis();
        int seq;

        Connection(String hub, String group, int seq) {
            this.hub = hub;
            this.group = group;
            this.seq = seq;
        }
    }

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    void clear() {
        connections.clear();
    }

    /** Answers one /signalr/ request; a poll is held until a message arrives or POLL_HOLD_MS pass. */
    String handle(String op, Map<String, String> q) throws InterruptedException {
        if (op.equals("abort")) {
            // The client also aborts right before reconnecting: keep the connection, answer nothing.
            return null;
        }
        String hub = hub(q);
        if (op.equals("negotiate")) {
            String id = UUID.randomUUID().toString();
            JsonObject r = new JsonObject();
            r.addProperty("Url", "/signalr");
            r.addProperty("ConnectionToken", id);
            r.addProperty("ConnectionId", id);
            r.addProperty("KeepAliveTimeout", 20.0);
            r.addProperty("DisconnectTimeout", 30.0);
            r.addProperty("ConnectionTimeout", 110.0);
            r.addProperty("TryWebSockets", false);
            r.addProperty("ProtocolVersion", "1.3");
            r.addProperty("TransportConnectTimeout", 5.0);
            r.addProperty("LongPollDelay", 0.0);
            return r.toString();
        }
        if (!op.equals("connect") && !op.equals("poll") && !op.equals("reconnect")) {
            throw DispatchServer.fail(404, "entity_not_found", "No SignalR operation " + op);
        }
        String token = q.get("connectionToken");
        if (token == null) {
            throw DispatchServer.fail(400, "validation_error", "connectionToken is required");
        }
        int acked = number(q.get("messageId"));
        // A client of an earlier instance (tests reset the server) simply gets a new connection.
        Connection c = connections.computeIfAbsent(token, t -> new Connection(hub, q.get("customGroupToken"), acked));
        synchronized (c) {
            c.seen = System.currentTimeMillis();
            while (!c.queue.isEmpty() && c.seq - c.queue.size() + 1 <= acked) {
                c.queue.poll();
            }
            JsonObject r = new JsonObject();
            if (op.equals("connect")) {
                r.addProperty("C", String.valueOf(c.seq - c.queue.size()));
                r.add("M", new JsonArray());
                r.addProperty("S", 1);
                return r.toString();
            }
            if (op.equals("poll") && c.queue.isEmpty()) {
                c.wait(POLL_HOLD_MS);
            }
            JsonArray messages = new JsonArray();
            c.queue.forEach(messages::add);
            r.addProperty("C", String.valueOf(c.seq));
            r.add("M", messages);
            return r.toString();
        }
    }

    /** Queues one requestchanged message for each live connection of the hub (and group, when given). */
    void push(String hub, String group, Function<String, JsonElement> view) {
        long stale = System.currentTimeMillis() - FORGET_AFTER_MS;
        for (Iterator<Connection> it = connections.values().iterator(); it.hasNext(); ) {
            Connection c = it.next();
            if (c.seen < stale) {
                it.remove();
            } else if (c.hub.equalsIgnoreCase(hub) && (group == null || group.equals(c.group))) {
                JsonObject m = new JsonObject();
                JsonArray args = new JsonArray();
                args.add(view.apply(c.group));
                m.addProperty("H", hub);
                m.addProperty("M", "requestchanged");
                m.add("A", args);
                synchronized (c) {
                    c.seq++;
                    c.queue.add(m);
                    c.notifyAll();
                }
            }
        }
    }

    /** The hub named in connectionData=[{"name":"..."}], which must be one of HUBS. */
    private static String hub(Map<String, String> q) {
        try {
            String name = JsonParser.parseString(q.get("connectionData")).getAsJsonArray()
                    .get(0).getAsJsonObject().get("name").getAsString();
            for (String hub : HUBS) {
                if (hub.equalsIgnoreCase(name)) {
                    return hub;
                }
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw DispatchServer.fail(400, "validation_error", "connectionData must name one of " + HUBS);
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
