/*
 * Checks that the sign-in screen fills the email field from a saved username and shows the
 * password field and sign-in button. It does not extend DriverTestCase, so no test server is
 * started.
 */
package zalsaLix.driver;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheSignInFormWithTheSavedUser() {
        // commit writes at once, so the value is stored before the activity reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "driver@example.com").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The field must show exactly the saved username.
        assertEquals("driver@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        assertNotNull((EditText) activity.findViewById(R.id.password));
        assertNotNull((Button) activity.findViewById(R.id.sign_in_button));
    }
}
