/*
 * Exercises SmsUtil.requestAccepted against Robolectric's SMS manager. The first test calls it
 * with no client phone number, then with the driver's self-notify flag off, then with SEND_SMS
 * denied, then without the telephony feature, and expects no message from any of these calls. It
 * then expects one multipart message once all four conditions hold, with the template filled from
 * the driver profile and the arrival time. The second test fires each message's sent and delivery
 * intents and counts the toasts.
 */
package zalsaLix.driverbooker.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;

import zalsaLix.ApiRequest.Objects.ClientInfo;
import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.DriverInfo;
import zalsaLix.driver.DriverTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SmsUtilTest extends DriverTestCase {
    @Test
    public void smsGoesOutOnlyWhenWantedWithEveryPlaceholderFilled() throws Exception {
        DriverInfo driver = signIn().getDriverInfo();
        // Appends a placeholder the template does not define; the expected text shows that {Foo}
        // comes out as plain Foo.
        driver.SmsTemplates.AcceptClientTemplate += " {Foo}";
        ClientRequest r = new ClientRequest();
        r.ClientInfo = new ClientInfo();
        // Only the hour and minute are set, so the expected "14:05" holds whatever today's date
        // is.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 14);
        at.set(Calendar.MINUTE, 5);
        r.DriverEstimatedArrivalTime = at.getTime();
        ShadowSmsManager sms = smsService();
        // No phone number is set yet, so this call must send nothing.
        SmsUtil.requestAccepted(r, driver, app);
        r.ClientInfo.PhoneNumber = "+3725551001";
        driver.SelfNotify_AcceptClient = false;
        SmsUtil.requestAccepted(r, driver, app);
        driver.SelfNotify_AcceptClient = true;
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        SmsUtil.requestAccepted(r, driver, app);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        SmsUtil.requestAccepted(r, driver, app);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SmsUtil.requestAccepted(r, driver, app);
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+3725551001", sent.getDestinationAddress());
        assertEquals("Your taxi white Toyota Prius 123ABC arrives at 14:05. Driver: +3725550001 Foo",
                String.join("", sent.getParts()));
    }

    @Test
    public void eachSendAndDeliveryResultShowsOneToast() throws Exception {
        DriverInfo driver = signIn().getDriverInfo();
        ClientRequest r = new ClientRequest();
        r.ClientInfo = new ClientInfo();
        r.ClientInfo.PhoneNumber = "+3725551001";
        r.DriverEstimatedArrivalTime = new Date();
        ShadowSmsManager sms = smsService();
        for (int i = 1; i <= 2; i++) {
            SmsUtil.requestAccepted(r, driver, app);
            // Sending RESULT_OK to the first sent intent and the first delivery intent runs
            // SmsUtil's result handling. Idling the main looper then runs whatever they queued
            // before the toasts are counted.
            sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(Activity.RESULT_OK);
            sms.getLastSentMultipartTextMessageParams().getDeliveryIntents().get(0).send(Activity.RESULT_OK);
            shadowOf(Looper.getMainLooper()).idle();
            // The toast count accumulates across iterations: 2 after the first message and 4 after
            // the second, so each message must add exactly two toasts.
            assertEquals(2 * i, ShadowToast.shownToastCount());
        }
    }

    /** The device's SMS service, which Robolectric does not provide on SDK 35, on a device with telephony. */
    private ShadowSmsManager smsService() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Registers a dynamic proxy as the "isms" binder service. asBinder returns a new Binder,
        // methods returning boolean return false, and any other method returns the Integer 1.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (p, m, a) -> m.getName().equals("asBinder") ? new Binder() : m.getReturnType() == boolean.class ? false : 1));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Clears anything an earlier send left behind, so each test starts with no last-sent
        // message and the first assertNull tests only its own calls.
        sms.clearLastSentMultipartTextMessageParams();
        return sms;
    }
}
