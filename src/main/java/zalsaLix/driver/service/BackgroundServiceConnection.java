/*
 * Tracks the binding to BackgroundService. On connect, it unwraps the binder into the service and
 * sets the bound flag. On disconnect, only the flag is cleared, so getService still returns the
 * last instance.
 */
package zalsaLix.driver.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import zalsaLix.driverbooker.service.BackgroundService;

public class BackgroundServiceConnection implements ServiceConnection {

    private BackgroundService service;
    private boolean bound;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bound = true;
        // The cast assumes the binder is a BackgroundServiceBinder; any other binder throws
        // ClassCastException.
        this.service = ((BackgroundService.BackgroundServiceBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }

    public BackgroundService getService() {
        return service;
    }
}
