package zalsaLix.driver;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stub.server.DispatchServer;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.hub.HubConnectionHolder;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, which is reset to its data file
 * before each test. The test acts as the host where Android would: it grants permissions and
 * starts and binds the real BackgroundService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverTestCase {
    protected static DispatchServer server;
    protected Application app;
    private ServiceController<BackgroundService> serviceController;

    @Before
    public void resetServer() throws Exception {
        if (server == null) {
            server = DispatchServer.start();
        } else {
            server.reset();
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS);
    }

    @After
    public void stopApp() {
        if (serviceController != null) {
            serviceController.destroy();
        }
        HubConnectionHolder.disconnectAll();
        SingletonServiceFactory.shutdown();
    }

    /** Types the credentials into the launcher and signs in, as the driver does. */
    protected LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Signs driver 1 in and waits until the server has him online. */
    protected Session signIn() throws Exception {
        signIn("driver@example.com", "secret1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SessionUtils.getSession(app) != null && driver(1).has("Online") && driver(1).get("Online").getAsBoolean();
            }
        });
        return SessionUtils.getSession(app);
    }

    /** Starts the real BackgroundService and lets screens bind to it. */
    protected BackgroundService startService() {
        serviceController = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 0);
        BackgroundService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.onBind(null));
        return service;
    }

    protected JsonObject driver(int id) {
        for (JsonElement d : server.snapshot().getAsJsonArray("Drivers")) {
            if (d.getAsJsonObject().getAsJsonObject("Info").get("DriverId").getAsInt() == id) return d.getAsJsonObject();
        }
        return null;
    }

    protected static JsonObject booking(int id) {
        for (JsonElement b : server.snapshot().getAsJsonArray("Bookings")) {
            if (b.getAsJsonObject().get("BookingTransactionId").getAsInt() == id) return b.getAsJsonObject();
        }
        return null;
    }

    /**
     * Calls the backend stand-in as the dispatcher (operator/...) or, with the driver's token, as the app (api/...),
     * requires a 200 and returns the reply (JsonNull when it has no body).
     */
    protected static JsonElement call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8085/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization-Token", token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
    }

    /** The dispatcher adds a booking (POST) or changes one (PUT {BookingTransactionId, Action, DriverId}); returns the booking. */
    protected static JsonObject operator(String method, String body) throws Exception {
        return call(method, "operator/booking", body, null).getAsJsonObject();
    }

    /** A GPS fix at the point, taken now. */
    protected static Location gps(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Skips the screens started before one of the class and returns the intent that started it. */
    protected Intent started(Class<?> screen) {
        Intent i = shadowOf(app).getNextStartedActivity();
        while (!i.getComponent().getClassName().equals(screen.getName())) i = shadowOf(app).getNextStartedActivity();
        return i;
    }

    /** Idles the main looper, where replies arrive, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
