/*
 * Application subclass that holds the process-wide Session and a static reference to itself.
 * MultiDex is installed in attachBaseContext, and crash reporting is started through Fabric with
 * Crashlytics in onCreate. getInstance returns null until onCreate has run, and setSession writes
 * through that instance, so it must not be called earlier.
 */
package zalsaLix.driver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import zalsaLix.driverbooker.session.Session;

public class DriverApplication extends MultiDexApplication {
    private static DriverApplication instance;
    private Session session;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Captured in the constructor, so it holds whatever default handler the thread had when this
     * object was created.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 192837, intent, PendingIntent.FLAG_ONE_SHOT);

            Log.e("zalsalix", "uncaught exception", ex);
            Crashlytics.logException(ex);
        }
    };

    public DriverApplication() {
        super();
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public Session getSession() {
        return session;
    }

    public static void setSession(Session session) {
        getInstance().session = session;
    }

    public static DriverApplication getInstance() {
        return instance;
    }
}
