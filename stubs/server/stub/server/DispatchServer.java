// Stands in for the taxi company's dispatch backend: the driver API under /api/, the SignalR hubs
// under /signalr/ (see Hubs) and the dispatcher's two calls under /operator/, with its state held in
// memory and loaded from data.json.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class DispatchServer {

    public static final int PORT = 8085;

    private static final int CANCEL_CONFIRMED = 1, CANCEL_PENDING = 2, CANCEL_DECLINED = 3;

    private final Gson gson = new Gson();
    private final Hubs hubs = new Hubs();
    private final Path file;
    private JsonObject data;
    private PrivateKey key;
    private HttpServer http;
    private ExecutorService pool;

    private DispatchServer(Path file) throws IOException {
        this.file = file;
        load();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Dispatch server on http://localhost:" + PORT + "/");
        Thread.currentThread().join();
    }

    /** Loads the data file (system property dispatch.data, default stubs/server/data.json) and listens. */
    public static DispatchServer start() throws IOException {
        DispatchServer s = new DispatchServer(Paths.get(System.getProperty("dispatch.data", "stubs/server/data.json")));
        s.pool = Executors.newCachedThreadPool();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Back to the data file's state; hub clients keep polling and get no stale messages. */
    public synchronized void reset() throws IOException {
        load();
        hubs.clear();
    }

    /** A copy of the whole state, for tests to inspect. */
    public synchronized JsonObject snapshot() {
        return data.deepCopy();
    }

    private void load() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject rsa = data.getAsJsonObject("Rsa");
        try {
            key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                    new BigInteger(1, Base64.getDecoder().decode(rsa.get("Modulus").getAsString())),
                    new BigInteger(1, Base64.getDecoder().decode(rsa.get("PrivateExponent").getAsString()))));
        } catch (Exception e) {
            throw new IOException("Bad RSA key in " + file, e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath().replaceAll("/+", "/");
            Map<String, String> q = query(uri.getRawQuery());
            String verb = ex.getRequestMethod();
            String text = read(ex.getRequestBody()).trim();
            if (path.startsWith("/signalr/")) {
                out = hubs.handle(path.substring(9), q);
            } else {
                JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                synchronized (this) {
                    Object r;
                    if (path.startsWith("/api/")) {
                        r = api(verb + " " + path.substring(5), q, body, ex.getRequestHeaders().getFirst("Authorization-Token"));
                    } else if (path.equals("/operator/booking") && verb.equals("POST")) {
                        r = addBooking(body);
                    } else if (path.equals("/operator/booking") && verb.equals("PUT")) {
                        r = changeBooking(body);
                    } else {
                        throw fail(404, "entity_not_found", "No service " + verb + " " + path);
                    }
                    out = r == null ? null : gson.toJson(r);
                }
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = error("validation_error", "Bad request: " + e);
        } catch (InterruptedException e) {
            status = 503;
            out = error("not_available", "Server stopping");
        }
        byte[] bytes = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String error(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("Code", code);
        e.addProperty("Message", message);
        return gson.toJson(e);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static Fail fail(int status, String code, String message) {
        return new Fail(status, code, message);
    }

    private static Fail invalid(String code, String message) {
        return new Fail(400, code, message);
    }

    // ---- the driver API ----

    private Object api(String call, Map<String, String> q, JsonObject b, String token) {
        if (call.equals("PUT DriverValidation")) {
            return validate(b);
        }
        JsonObject d = signedIn(token);
        for (String named : new String[] {q.get("driverid"), q.get("userid"), str(b, "DriverId")}) {
            if (named != null && Integer.parseInt(named) != id(d)) {
                throw invalid("validation_error", "Driver " + named + " does not match the token's driver " + id(d));
            }
        }
        switch (call) {
            case "PUT UserLoggedIn":
                d.addProperty("Online", true);
                return null;
            case "PUT UserLoggedOut":
                d.addProperty("Online", false);
                d.remove("ZoneId");
                return null;
            case "GET DriverCompanyInfo":
                return data.get("Company");
            case "GET AvailableZones":
                return zones(d);
            case "PUT DriverArrivedToZone":
                return enterZone(d, num(b, "ZoneId"));
            case "PUT DriverLeftZone":
                d.remove("ZoneId");
                return null;
            case "GET DriverTakeOperatorRequest":
                return open(d, true, q.get("distanceKm"));
            case "GET DriverTakeOperatorPreliminaryRequest":
                return open(d, false, null);
            case "PUT DriverTakeOperatorRequest":
                return take(d, b, true);
            case "PUT DriverTakeOperatorPreliminaryRequest":
                return take(d, b, false);
            case "PUT DriverArrived":
                return step(d, num(b, "BookingTransactionId"), 9, 2, 15);
            case "PUT DriverPickupClient":
                return step(d, num(b, "BookingTransactionId"), 3, 9);
            case "PUT DriverDropOffClient":
                return dropOff(d, b);
            case "PUT DriverCancelBookingTransaction":
                return cancel(d, b);
            case "POST DriverPickupClientFromOutside":
                return street(d, b);
            case "GET DriverTakenTransactions":
                return taken(d);
            case "GET BookingTransactionStatus":
                return view(booking(Integer.parseInt(need(q.get("requestId"), "requestId"))), d);
            case "GET DriverArchivedTransactions":
                return archive(d, q);
            case "PUT DriverRequestsFilterDistance":
                int km = num(b, "DistanceInKm");
                if (km < 0) {
                    throw invalid("validation_error", "DistanceInKm must not be negative");
                }
                JsonObject info = d.getAsJsonObject("Info");
                if (!info.has("Preferences")) {
                    info.add("Preferences", new JsonObject());
                }
                info.getAsJsonObject("Preferences").addProperty("RequestsFilterDistanceKm", km);
                return null;
            case "PUT DriverUpdateLocation":
                d.addProperty("Latitude", dbl(b, "latitude"));
                d.addProperty("Longitude", dbl(b, "longitude"));
                return null;
            case "PUT DriverAlert":
                String alert = now() + " " + str(b, "address");
                d.addProperty("LastAlert", alert);
                System.out.println("ALERT from driver " + id(d) + ": " + alert);
                return null;
            default:
                throw fail(404, "entity_not_found", "No service " + call);
        }
    }

    private JsonObject validate(JsonObject b) {
        String email = str(b, "EmailAddress");
        String password = decrypt(str(b, "Password"));
        JsonObject d = null;
        for (JsonElement e : list("Drivers")) {
            JsonObject x = e.getAsJsonObject();
            if (email != null && email.trim().equalsIgnoreCase(x.get("Email").getAsString())
                    && x.get("Password").getAsString().equals(password)) {
                d = x;
            }
        }
        JsonObject user = new JsonObject();
        JsonObject r = new JsonObject();
        user.addProperty("IsValid", d != null);
        user.addProperty("UserId", d == null ? 0 : id(d));
        r.add("UserValidation", user);
        if (d != null) {
            String apiToken = UUID.randomUUID().toString();
            d.addProperty("ApiToken", apiToken);
            user.addProperty("ApiToken", apiToken);
            r.add("DriverInfo", d.get("Info"));
            r.add("CompanyInfo", data.get("Company"));
        }
        r.add("TakenRequests", d == null ? new JsonArray() : taken(d));
        return r;
    }

    /** The driver whose "userId:apiToken" the header encrypts, or 401. */
    private JsonObject signedIn(String token) {
        String plain = decrypt(token);
        int colon = plain == null ? -1 : plain.indexOf(':');
        for (JsonElement e : list("Drivers")) {
            JsonObject d = e.getAsJsonObject();
            if (colon > 0 && plain.substring(0, colon).equals(String.valueOf(id(d)))
                    && d.has("ApiToken") && plain.substring(colon + 1).equals(d.get("ApiToken").getAsString())) {
                return d;
            }
        }
        throw fail(401, "unauthorized", "Authorization-Token names no signed-in driver");
    }

    /** RsaEncryptor's comma-separated unsigned bytes back to text, or null. */
    private String decrypt(String commaBytes) {
        try {
            String[] parts = commaBytes.split(",");
            byte[] bytes = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {
                bytes[i] = (byte) Integer.parseInt(parts[i].trim());
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private JsonArray zones(JsonObject d) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("Zones")) {
            JsonObject z = e.getAsJsonObject();
            int id = z.get("Id").getAsInt();
            int drivers = 0;
            int orders = 0;
            for (JsonElement x : list("Drivers")) {
                drivers += zoneOf(x.getAsJsonObject()) == id ? 1 : 0;
            }
            for (JsonElement x : list("Bookings")) {
                JsonObject bk = x.getAsJsonObject();
                orders += isOpen(bk) && zone(bk) == id ? 1 : 0;
            }
            JsonObject r = new JsonObject();
            r.addProperty("Id", id);
            r.add("Name", z.get("Name"));
            r.addProperty("DriversCount", drivers);
            r.addProperty("OrderAwaitTimeInMins", Math.max(0, drivers + 1 - orders) * z.get("MinutesPerOrder").getAsInt());
            r.addProperty("IsCurrentPolygon", id == zoneOf(d));
            out.add(r);
        }
        return out;
    }

    private Object enterZone(JsonObject d, int zoneId) {
        boolean known = false;
        for (JsonElement e : list("Zones")) {
            known |= e.getAsJsonObject().get("Id").getAsInt() == zoneId;
        }
        if (!known) {
            throw invalid("entity_not_found", "No zone " + zoneId);
        }
        requireOnline(d);
        if (zoneOf(d) == zoneId) {
            throw invalid("driver_already_inside_zone", "Driver " + id(d) + " is already in zone " + zoneId);
        }
        d.addProperty("ZoneId", zoneId);
        return null;
    }

    /** Open urgent or preliminary bookings; urgent ones within distanceKm when both positions are known. */
    private JsonArray open(JsonObject d, boolean urgent, String distanceKm) {
        double km = distanceKm == null ? 0 : Double.parseDouble(distanceKm);
        JsonArray out = new JsonArray();
        for (JsonElement e : list("Bookings")) {
            JsonObject bk = e.getAsJsonObject();
            JsonObject at = geo(bk);
            boolean near = km <= 0 || at == null || !d.has("Latitude")
                    || km(d, at) <= km;
            if (isOpen(bk) && (urgent ? isUrgent(bk) : isPreliminary(bk)) && near) {
                out.add(view(bk, d));
            }
        }
        return out;
    }

    private Object take(JsonObject d, JsonObject b, boolean urgent) {
        JsonObject bk = booking(num(b, "BookingTransactionId"));
        requireOnline(d);
        if (urgent ? !isUrgent(bk) : !isPreliminary(bk)) {
            throw invalid("request_not_available", "Booking " + id(bk) + " is not " + (urgent ? "urgent" : "preliminary"));
        }
        if (bk.has("Driver")) {
            throw invalid("request_already_taken", "Booking " + id(bk) + " is taken");
        }
        if (!isOpen(bk)) {
            throw invalid("request_not_available", "Booking " + id(bk) + " is not open");
        }
        if (urgent) {
            int minutes = num(b, "WillArriveInMinutes");
            if (minutes <= 0 || minutes > 60) {
                throw invalid("estimated_time_not_valid", "Arrival in " + minutes + " minutes");
            }
            bk.addProperty("DriverEstimatedArrivalTime", format(new Date(System.currentTimeMillis() + minutes * 60000L)));
        }
        assign(bk, d);
        changed(bk, false);
        return null;
    }

    private Object step(JsonObject d, int bookingId, int to, int... from) {
        JsonObject bk = mine(d, bookingId);
        if (!in(status(bk), from)) {
            throw invalid("status_is_invalid_for_requested_operation", "Booking " + bookingId + " is in status " + status(bk));
        }
        bk.addProperty("Status", to);
        changed(bk, false);
        return null;
    }

    private Object dropOff(JsonObject d, JsonObject b) {
        int bookingId = num(b, "bookingTransactionId");
        boolean simplified = data.getAsJsonObject("Company").get("IsSimplifiedBookingFlow").getAsBoolean();
        step(d, bookingId, 4, simplified ? new int[] {2, 15, 9, 3, 11} : new int[] {3, 11});
        JsonObject bk = booking(bookingId);
        if (!bk.has("Itinerary")) {
            bk.add("Itinerary", new JsonObject());
        }
        for (String field : new String[] {"Price", "Distance"}) {
            JsonElement v = field(b, field);
            if (v != null) {
                bk.getAsJsonObject("Itinerary").addProperty(field, v.getAsDouble());
            }
        }
        for (String field : new String[] {"WaitingTimeInSeconds", "Address"}) {
            JsonElement v = field(b, field);
            if (v != null) {
                bk.add("DropOff" + field, v);
            }
        }
        return null;
    }

    private Object cancel(JsonObject d, JsonObject b) {
        JsonObject bk = mine(d, num(b, "bookingTransactionId"));
        int reason = num(b, "cancellationReason");
        if (!in(status(bk), 2, 15, 9, 3, 11)) {
            throw invalid("status_is_invalid_for_cancellation", "Booking " + id(bk) + " is in status " + status(bk));
        }
        // "Client did not appear" (1) waits for the dispatcher; the driver's other reasons take effect at once.
        boolean approval = reason == 1;
        JsonObject c = new JsonObject();
        c.addProperty("StatusBeforeCancellation", status(bk));
        c.addProperty("DriverCancellationReason", reason);
        c.addProperty("RequestedByUserId", id(d));
        c.addProperty("IsApprovalRequired", approval);
        c.addProperty("Status", approval ? CANCEL_PENDING : CANCEL_CONFIRMED);
        bk.add("Cancellation", c);
        bk.addProperty("Status", 10);
        changed(bk, false);
        return null;
    }

    private Object street(JsonObject d, JsonObject b) {
        requireOnline(d);
        double lat = dbl(b, "Latitude");
        double lon = dbl(b, "Longitude");
        d.addProperty("Latitude", lat);
        d.addProperty("Longitude", lon);
        JsonObject at = new JsonObject();
        at.addProperty("Latitude", lat);
        at.addProperty("Longitude", lon);
        JsonObject start = new JsonObject();
        start.addProperty("AddressLine1", lat + " " + lon);
        start.add("GeoLocation", at);
        JsonObject itinerary = new JsonObject();
        itinerary.addProperty("Price", 0.0);
        itinerary.addProperty("Distance", 0.0);
        itinerary.add("Currency", data.get("Currency"));
        itinerary.add("StartAddress", start);
        JsonObject bk = new JsonObject();
        bk.addProperty("BookingTransactionId", nextId());
        bk.addProperty("Type", 2);
        bk.addProperty("IsActive", true);
        bk.addProperty("PickupTime", now());
        bk.add("Itinerary", itinerary);
        assign(bk, d);
        bk.addProperty("Status", 11);
        list("Bookings").add(bk);
        changed(bk, false);
        JsonObject r = new JsonObject();
        r.addProperty("BookingTransactionId", id(bk));
        return r;
    }

    private JsonArray taken(JsonObject d) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("Bookings")) {
            JsonObject bk = e.getAsJsonObject();
            if (driverOf(bk) == id(d) && (in(status(bk), 2, 15, 9, 3, 11) || isCancelPending(bk))) {
                out.add(view(bk, d));
            }
        }
        return out;
    }

    private JsonArray archive(JsonObject d, Map<String, String> q) {
        List<JsonObject> done = new ArrayList<>();
        for (JsonElement e : list("Bookings")) {
            JsonObject bk = e.getAsJsonObject();
            if (driverOf(bk) == id(d) && (in(status(bk), 4, 14) || status(bk) == 10 && !isCancelPending(bk))) {
                done.add(bk);
            }
        }
        done.sort((x, y) -> str(y, "PickupTime").compareTo(str(x, "PickupTime")));
        int size = Integer.parseInt(q.containsKey("pagesize") ? q.get("pagesize") : "10");
        int from = Integer.parseInt(q.containsKey("pageindex") ? q.get("pageindex") : "0") * size;
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(done.size(), from + size); i++) {
            out.add(view(done.get(i), d));
        }
        return out;
    }

    // ---- the dispatcher's side ----

    /** POST /operator/booking: a new open booking from a ClientRequest-shaped body (Type 1, 3, 4 or 5). */
    private Object addBooking(JsonObject b) {
        JsonObject bk = b.deepCopy();
        if (!in(num(b, "Type"), 1, 3, 4, 5)) {
            throw invalid("validation_error", "Type must be 1, 3, 4 or 5");
        }
        bk.remove("Driver");
        bk.remove("Cancellation");
        bk.addProperty("BookingTransactionId", nextId());
        bk.addProperty("Status", bk.has("Status") && status(bk) == 7 ? 7 : 1);
        if (!bk.has("IsActive")) {
            bk.addProperty("IsActive", true);
        }
        if (!bk.has("PickupTime")) {
            bk.addProperty("PickupTime", now());
        }
        list("Bookings").add(bk);
        changed(bk, false);
        return view(bk, null);
    }

    /** PUT /operator/booking {BookingTransactionId, Action, DriverId, Reason}. */
    private Object changeBooking(JsonObject b) {
        JsonObject bk = booking(num(b, "BookingTransactionId"));
        String action = need(str(b, "Action"), "Action");
        int st = status(bk);
        boolean finished = in(st, 4, 10, 14);
        switch (action) {
            case "assign":
                JsonObject d = driver(num(b, "DriverId"));
                requireOnline(d);
                if (bk.has("Driver")) {
                    throw invalid("request_already_taken", "Booking " + id(bk) + " is taken");
                }
                if (!isOpen(bk) || !isUrgent(bk) && !isPreliminary(bk)) {
                    throw invalid("request_not_available", "Booking " + id(bk) + " is not open");
                }
                assign(bk, d);
                break;
            case "cancel":
                if (isCancelPending(bk)) {
                    bk.getAsJsonObject("Cancellation").addProperty("Status", CANCEL_CONFIRMED);
                } else if (finished) {
                    throw invalid("status_is_invalid_for_cancellation", "Booking " + id(bk) + " is in status " + st);
                } else {
                    JsonObject c = new JsonObject();
                    JsonElement reason = field(b, "Reason");
                    c.addProperty("OperatorCancellationReason", reason == null ? 1 : reason.getAsInt());
                    c.addProperty("IsApprovalRequired", false);
                    c.addProperty("Status", CANCEL_CONFIRMED);
                    bk.add("Cancellation", c);
                    bk.addProperty("Status", 10);
                }
                break;
            case "decline":
                if (!isCancelPending(bk)) {
                    throw invalid("status_is_invalid_for_requested_operation", "Booking " + id(bk) + " has no cancellation to decline");
                }
                bk.getAsJsonObject("Cancellation").addProperty("Status", CANCEL_DECLINED);
                bk.add("Status", bk.getAsJsonObject("Cancellation").get("StatusBeforeCancellation"));
                break;
            case "complete":
                if (finished) {
                    throw invalid("status_is_invalid_for_requested_operation", "Booking " + id(bk) + " is in status " + st);
                }
                bk.addProperty("Status", 14);
                break;
            case "deactivate":
                bk.addProperty("IsActive", false);
                break;
            default:
                throw invalid("validation_error", "Action must be assign, cancel, decline, complete or deactivate");
        }
        changed(bk, action.equals("assign"));
        return view(bk, null);
    }

    /** Pushes a changed booking to its list hub, to BookingTransactionChangedHub and, on assignment, to the driver's hub. */
    private void changed(JsonObject bk, boolean assigned) {
        String list = isUrgent(bk) ? "ActiveInstantRequestsListHub" : isPreliminary(bk) ? "ActivePreliminaryRequestsListHub" : null;
        if (list != null) {
            hubs.push(list, null, group -> view(bk, driverOfGroup(group)));
        }
        hubs.push("BookingTransactionChangedHub", null, group -> view(bk, driverOfGroup(group)));
        if (assigned) {
            String group = "driver:" + data.getAsJsonObject("Company").get("Id").getAsInt() + ":" + driverOf(bk) + ":0";
            hubs.push("RequestIsAssignedToDriverHub", group, g -> view(bk, driver(driverOf(bk))));
        }
    }

    // ---- state helpers ----

    private JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    private static int id(JsonObject o) {
        return o.has("Info") ? o.getAsJsonObject("Info").get("DriverId").getAsInt() : o.get("BookingTransactionId").getAsInt();
    }

    private JsonObject driver(int id) {
        for (JsonElement e : list("Drivers")) {
            if (id(e.getAsJsonObject()) == id) {
                return e.getAsJsonObject();
            }
        }
        throw invalid("entity_not_found", "No driver " + id);
    }

    /** The driver named by a hub group token driver:company:driver:0, or null. */
    private JsonObject driverOfGroup(String group) {
        String[] parts = group == null ? new String[0] : group.split(":");
        for (JsonElement e : list("Drivers")) {
            if (parts.length > 2 && parts[2].equals(String.valueOf(id(e.getAsJsonObject())))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject booking(int id) {
        for (JsonElement e : list("Bookings")) {
            if (id(e.getAsJsonObject()) == id) {
                return e.getAsJsonObject();
            }
        }
        throw invalid("entity_not_found", "No booking " + id);
    }

    private JsonObject mine(JsonObject d, int bookingId) {
        JsonObject bk = booking(bookingId);
        if (driverOf(bk) != id(d)) {
            throw invalid("entity_not_found", "Booking " + bookingId + " is not assigned to driver " + id(d));
        }
        return bk;
    }

    private int nextId() {
        int max = 0;
        for (JsonElement e : list("Bookings")) {
            max = Math.max(max, id(e.getAsJsonObject()));
        }
        return max + 1;
    }

    private static void assign(JsonObject bk, JsonObject d) {
        JsonObject driver = new JsonObject();
        driver.addProperty("UserId", id(d));
        bk.add("Driver", driver);
        bk.addProperty("Status", isPreliminary(bk) ? 15 : 2);
    }

    /** A copy with IsInZoneRequest for the given driver (null: none). */
    private JsonObject view(JsonObject bk, JsonObject d) {
        JsonObject v = bk.deepCopy();
        v.addProperty("IsInZoneRequest", d != null && zoneOf(d) != 0 && zone(bk) == zoneOf(d));
        return v;
    }

    private static int status(JsonObject bk) {
        return bk.get("Status").getAsInt();
    }

    private static int driverOf(JsonObject bk) {
        return bk.has("Driver") ? bk.getAsJsonObject("Driver").get("UserId").getAsInt() : 0;
    }

    private static int zoneOf(JsonObject d) {
        return d.has("ZoneId") ? d.get("ZoneId").getAsInt() : 0;
    }

    private static boolean isUrgent(JsonObject bk) {
        return in(bk.get("Type").getAsInt(), 1, 4);
    }

    private static boolean isPreliminary(JsonObject bk) {
        return in(bk.get("Type").getAsInt(), 3, 5);
    }

    private static boolean isOpen(JsonObject bk) {
        return bk.get("IsActive").getAsBoolean() && in(status(bk), 1, 7);
    }

    private static boolean isCancelPending(JsonObject bk) {
        return status(bk) == 10 && bk.has("Cancellation")
                && bk.getAsJsonObject("Cancellation").get("Status").getAsInt() == CANCEL_PENDING;
    }

    private static void requireOnline(JsonObject d) {
        if (!d.has("Online") || !d.get("Online").getAsBoolean()) {
            throw invalid("driver_is_offline", "Driver " + id(d) + " is offline");
        }
    }

    /** The zone holding the booking's start address, or 0. */
    private int zone(JsonObject bk) {
        JsonObject at = geo(bk);
        for (JsonElement e : list("Zones")) {
            JsonObject z = e.getAsJsonObject();
            if (at != null && km(z, at) <= z.get("RadiusKm").getAsDouble()) {
                return z.get("Id").getAsInt();
            }
        }
        return 0;
    }

    private static JsonObject geo(JsonObject bk) {
        JsonObject it = bk.getAsJsonObject("Itinerary");
        JsonObject start = it == null ? null : it.getAsJsonObject("StartAddress");
        return start == null ? null : start.getAsJsonObject("GeoLocation");
    }

    /** Great-circle distance between two objects carrying Latitude and Longitude. */
    private static double km(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(a.get("Latitude").getAsDouble());
        double la2 = Math.toRadians(b.get("Latitude").getAsDouble());
        double dLo = Math.toRadians(b.get("Longitude").getAsDouble() - a.get("Longitude").getAsDouble());
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static boolean in(int value, int... values) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    // ---- request field helpers (names match in any case: the app sends DriverId and driverId) ----

    private static JsonElement field(JsonObject o, String name) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isJsonNull()) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = field(o, name);
        return e == null ? null : e.getAsString();
    }

    private static String need(String value, String name) {
        if (value == null) {
            throw invalid("validation_error", name + " is required");
        }
        return value;
    }

    private static int num(JsonObject o, String name) {
        return Integer.parseInt(need(str(o, name), name));
    }

    private static double dbl(JsonObject o, String name) {
        return Double.parseDouble(need(str(o, name), name));
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }
}
