/*
 * Checks how getLastKnownLocation and getValidGpsLocation choose among the last known GPS and
 * network fixes, whose ages the fix helper sets relative to now. As asserted, a fresh GPS fix
 * comes first, then a fresh network fix, and otherwise the newer of two stale ones.
 * getValidGpsLocation returns only a fresh GPS fix. In these asserts, ages of 16 s and over count
 * as stale and ages of 5 s and under as fresh.
 */
package zalsaLix.driverbooker.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static zalsaLix.driverbooker.location.LocationUtil.getLastKnownLocation;
import static zalsaLix.driverbooker.location.LocationUtil.getValidGpsLocation;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
    private final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void freshGpsFirstThenFreshNetworkElseTheNewerStaleFix() {
        // With no fixes at all the result is null.
        assertNull(getLastKnownLocation(lm));
        // Both fixes are stale, and the 20 s GPS fix is newer than the 30 s network fix.
        fix(GPS_PROVIDER, 20000);
        fix(NETWORK_PROVIDER, 30000);
        assertEquals(GPS_PROVIDER, getLastKnownLocation(lm).getProvider());
        assertNull(getValidGpsLocation(lm));
        // A 16 s network fix is still stale, but it is newer than the 20 s GPS fix.
        fix(NETWORK_PROVIDER, 16000);
        assertEquals(NETWORK_PROVIDER, getLastKnownLocation(lm).getProvider());
        fix(NETWORK_PROVIDER, 1000);
        assertEquals(NETWORK_PROVIDER, getLastKnownLocation(lm).getProvider());
        // A fresh GPS fix wins over a fresher network fix.
        fix(GPS_PROVIDER, 5000);
        assertEquals(GPS_PROVIDER, getLastKnownLocation(lm).getProvider());
        assertEquals(GPS_PROVIDER, getValidGpsLocation(lm).getProvider());
    }

    private void fix(String provider, long age) {
        Location l = new Location(provider);
        l.setTime(System.currentTimeMillis() - age);
        shadowOf(lm).setLastKnownLocation(provider, l);
    }
}
