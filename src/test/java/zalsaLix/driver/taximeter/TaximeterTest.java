/*
 * Robolectric tests of Taximeter pricing, of the modes driven by GPS fixes, and of
 * TaximeterHolder. TaximeterHolder keeps one taximeter per booking id, saves them on stop and
 * reads them back on start. The rate helper fixes the start price at 2, the km rate at 0.5 and the
 * await rates, while each test picks the minimum price. Fixes lie due north of one point, so only
 * the latitude step sets the distance. The ticked helper waits for a timed counter to start, and
 * the last test removes the same booking from two threads at once.
 */
package zalsaLix.driver.taximeter;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.function.IntSupplier;

import zalsaLix.ApiRequest.Objects.CompanyRate;
import zalsaLix.ApiRequest.Objects.DriverAwaitRates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {

    private static Taximeter taximeter(float min) {
        // A fresh meter with zero distance and zero counters, built on the rate below.
        return new Taximeter(rate(min));
    }

    private static CompanyRate rate(float min) {
        CompanyRate rate = new CompanyRate();
        rate.StartPrice = 2f;
        rate.Rate = 0.5f;
        rate.MinPrice = min;
        DriverAwaitRates await = new DriverAwaitRates();
        // Waiting below 10 km/h costs 0.3 a minute. Client await is free for 5 minutes and costs
        // 0.2 a minute after that.
        await.setMinimumSpeedInKm(10);
        await.setPricePerMinuteBelowMinimumSpeed(0.3f);
        await.setFreeMinutes(5);
        await.setPricePerMinuteAfterFreeMinutes(0.2f);
        rate.setDriverAwaitRates(await);
        return rate;
    }

    // north of a fixed point by the given metres, at the given speed in m/s
    private static Location fix(String provider, double metres, float speed) {
        Location l = new Location(provider);
        // A degree of latitude is about 111195 m, so 100 m north adds about 0.000899 degrees.
        l.setLatitude(59.4 + metres / 111195);
        l.setLongitude(24.7);
        // Speed is in m/s, so 10 gives the 36 km/h asserted below and 1 gives 3.6 km/h, under the
        // 10 km/h threshold.
        l.setSpeed(speed);
        return l;
    }

    private static Location gps(double metres, float speed) {
        return fix(LocationManager.GPS_PROVIDER, metres, speed);
    }

    @Test
    public void priceAddsStartKmAndLowSpeedRaisesToMinimumThenAddsAwaitAfterFreeMinutes() {
        Taximeter t = taximeter(5f);
        t.distance = 3000;
        t.lowSpeedSeconds = 90;
        // 2 + 3 km × 0.5 = 3.5, and 90 s at low speed adds 1.5 × 0.3 = 0.45, giving 3.95. The
        // minimum of 5 raises this to 5.0.
        assertEquals(5.0, t.calculatePrice(), 0.001);
        t.clientAwaitSeconds = 200;
        // 200 s of await is within the 5 free minutes, so nothing is added.
        assertEquals(5.0, t.calculatePrice(), 0.001);
        t.clientAwaitSeconds = 480;
        // 480 s is 8 minutes, or 3 paid minutes × 0.2 = 0.6, added on top of the 5.0 minimum,
        // giving 5.6.
        assertEquals(5.6, t.calculatePrice(), 0.001);

        Taximeter above = taximeter(3f);
        above.distance = 3000;
        above.lowSpeedSeconds = 90;
        // With a minimum of 3, the 3.95 total stays as it is.
        assertEquals(3.95, above.calculatePrice(), 0.001);
    }

    @Test
    public void gpsFixesDriveTheModesAndDistance() throws Exception {
        Taximeter t = taximeter(0);
        // The network fix and the first GPS fix leave the meter in NO_GPS. The second GPS fix
        // switches it to DISTANCE with the distance still at 0.
        t.update(fix(LocationManager.NETWORK_PROVIDER, 0, 10));
        t.update(gps(0, 10));
        assertEquals(TaximeterMode.NO_GPS, t.getMode());
        t.update(gps(10, 10));
        assertEquals(TaximeterMode.DISTANCE, t.getMode());
        assertEquals(0, t.getDistance(), 0.01);
        t.update(gps(100, 10));
        assertEquals(36, t.getCurrentSpeed());
        assertEquals(100, t.getDistance(), 0.5);

        // A fix at 1 m/s falls below the await threshold and switches to LOW_SPEED, which starts
        // the low-speed counter.
        t.update(gps(150, 1));
        assertEquals(TaximeterMode.LOW_SPEED, t.getMode());
        ticked(t::getLowSpeedSeconds);
        t.update(gps(300, 10));
        t.update(gps(400, 10));
        assertEquals(200, t.getDistance(), 0.5);

        // Turning await on returns true. During await a fast fix keeps AWAIT_CLIENT, and the
        // distance stays at 200.
        assertTrue(t.toggleAwaitClient());
        t.update(gps(600, 10));
        assertEquals(TaximeterMode.AWAIT_CLIENT, t.getMode());
        ticked(t::getClientAwaitSeconds);
        assertFalse(t.toggleAwaitClient());
        assertEquals(TaximeterMode.DISTANCE, t.getMode());
        assertEquals(200, t.getDistance(), 0.5);

        // A bare CompanyRate has no await rates, and a stationary GPS fix still leaves this meter
        // in NO_GPS.
        Taximeter noAwaitRates = new Taximeter(new CompanyRate());
        noAwaitRates.update(gps(0, 0));
        assertEquals(TaximeterMode.NO_GPS, noAwaitRates.getMode());
    }

    @Test
    public void holderKeepsOneTaximeterPerBookingAcrossRestartsUntilRemoved() {
        Context c = RuntimeEnvironment.getApplication();
        TaximeterHolder holder = new TaximeterHolder();
        // A null rate is accepted when the taximeter is first created for a booking.
        Taximeter t = holder.getTaximeter(1, null, c);
        t.distance = 1000;
        // A later get for the same booking returns the existing instance and ignores the new rate.
        assertSame(t, holder.getTaximeter(1, new CompanyRate(), c));
        holder.getTaximeter(2, null, c);
        holder.stop(c);
        // The removal comes after stop, and it still keeps booking 2 out of what the next start
        // reads.
        holder.removeTaximeter(2, c);

        TaximeterHolder restarted = new TaximeterHolder();
        restarted.start(c);
        // Booking 1's 1000 m survives the restart.
        assertEquals(1000, restarted.getTaximeter(1, null, c).getDistance(), 0);
        CompanyRate rate = new CompanyRate();
        rate.MinPrice = 7;
        // Booking 2 is created anew from the given rate, so with no distance its price is the
        // minimum of 7.
        assertEquals(7, restarted.getTaximeter(2, rate, c).calculatePrice(), 0);
    }

    @Test
    public void awaitStopsTheLowSpeedTimeAndTheEndOfTheTripStopsBoth() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TaximeterHolder holder = new TaximeterHolder();
        Taximeter t = holder.getTaximeter(3, rate(0), c);
        // A 1 m/s fix starts the low-speed counter.
        t.update(gps(0, 1));
        ticked(t::getLowSpeedSeconds);
        t.toggleAwaitClient();
        int lowSpeed = t.getLowSpeedSeconds();
        // Sleeping past one second shows the low-speed counter no longer advances once await is
        // on.
        Thread.sleep(1100);
        assertEquals(lowSpeed, t.getLowSpeedSeconds());
        holder.removeTaximeter(3, c);
        int await = t.getClientAwaitSeconds();
        assertTrue(await > 0);
        // After removal the await counter stays the same as well.
        Thread.sleep(1100);
        assertEquals(await, t.getClientAwaitSeconds());
    }

    @Test
    public void theReplyAndTheHubUpdateOfOneDropOffMayRemoveItsTaximeterAtOnce() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TaximeterHolder holder = new TaximeterHolder();
        // Fifty rounds make the clash of the two removals likely. hub.get() rethrows any exception
        // from the other thread, so a failure in either removal fails the test.
        for (int id = 1; id <= 50; id++) {
            holder.getTaximeter(id, null, c);
            final int ride = id;
            FutureTask<Void> hub = new FutureTask<>(() -> holder.removeTaximeter(ride, c), null);
            new Thread(hub).start();
            holder.removeTaximeter(id, c);
            hub.get();
        }
    }

    private static void ticked(IntSupplier seconds) throws InterruptedException {
        // Polls for up to 200 × 10 ms, about 2 s, before asserting that the counter moved.
        for (int i = 0; i < 200 && seconds.getAsInt() == 0; i++) Thread.sleep(10);
        assertTrue(seconds.getAsInt() > 0);
    }
}
