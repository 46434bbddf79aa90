package zalsaLix.driver;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends DriverTestCase {

    @Test
    public void signInStoresTheSessionGoesOnlineAndOpensTheMainScreen() throws Exception {
        Session session = signIn();

        assertEquals(1, session.getUserId());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final LoginActivity login = signIn("driver@example.com", "wrong-password");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) login.findViewById(R.id.errorMsg)).length() > 0;
            }
        });
        assertEquals("Invalid email or password", ((TextView) login.findViewById(R.id.errorMsg)).getText().toString());
    }
}
