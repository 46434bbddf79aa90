/*
 * Builds a trip fare from GPS fixes and two one-second timers. update() converts each GPS fix's
 * speed to km/h. Below the minimum speed it runs the low-speed timer; otherwise it stops that
 * timer and adds the distance from the last accepted fix. toggleAwaitClient switches to a waiting
 * mode that ignores location and counts await seconds instead. calculatePrice combines the totals
 * on demand, and TaximeterHolder persists instances through Java serialization.
 */
package zalsaLix.driver.taximeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import zalsaLix.ApiRequest.Objects.CompanyRate;
import zalsaLix.ApiRequest.Objects.DriverAwaitRates;
import zalsaLix.driverbooker.preferences.Preferences;

/**
 * Taximeter based on GPS data. The price consists of:<br/><br/>
 * <ol>
 * <li>Constant price at the beginning of each trip.</li>
 * <li>Distance price (price per km).</li>
 * <li>Stationary price (slow motion).</li>
 * <li>Client await price (after the free minutes).</li>
 * </ol>
 * The sum of the first three parts is raised to the minimum price if it is lower.
 */
public class Taximeter implements Serializable {

    /**
     * The value derived from the class before its counters became volatile and stopTimers was
     * added, so taximeters stored earlier still load.
     */
    private static final long serialVersionUID = 6590852204372304269L;

    /**
     * Transient fields are not serialized. After a restore, both timers are null: the await timer
     * restarts at once in await mode, the low-speed one on demand, and the first GPS fix only sets
     * the reference point.
     */
    private transient Location lastLocation;
    private float kmPrice;
    private float startingPrice;
    private float minimumPrice;

    private float minimumSpeedInKm;
    /**
     * A timer thread increments this counter while getters and calculatePrice read it from other
     * threads. volatile makes each write visible to those readers.
     */
    protected volatile int lowSpeedSeconds;
    private transient Timer lowSpeedTimer;
    private float lowSpeedMinutePrice;

    private float clientAwaitMinutePrice;
    protected volatile int clientAwaitSeconds;
    private int clientAwaitFreeMinutes;
    private transient Timer clientAwaitTimer;

    /**
     * Metres, since Location.distanceTo returns metres; getDistanceKm divides by 1000.
     */
    protected float distance = 0;
    /**
     * Metres, compared against each distanceTo result.
     */
    private static final float MIN_DISTANCE_DIFF = 20;
    private TaximeterMode mode = TaximeterMode.NO_GPS;
    private int currentSpeed;

    /**
     * Only the three prices come from preferences. The minimum speed and the await rates stay 0,
     * so a rounded non-negative speed is never below it, low speed is never counted, and waiting
     * costs nothing.
     */
    public Taximeter(Context context) {
        getDefaultsFromPreferences(context);
    }

    public Taximeter(CompanyRate companyRate) {
        // With a null rate every price stays 0, so calculatePrice returns 0.0.
        if (companyRate != null) {
            kmPrice = companyRate.getRate();
            startingPrice = companyRate.getStartPrice();
            minimumPrice = companyRate.getMinPrice();

            DriverAwaitRates awaitRates = companyRate.getDriverAwaitRates();
            if (awaitRates != null) {
                minimumSpeedInKm = awaitRates.getMinimumSpeedInKm();
                lowSpeedMinutePrice = awaitRates.getPricePerMinuteBelowMinimumSpeed();
                clientAwaitMinutePrice = awaitRates.getPricePerMinuteAfterFreeMinutes();
                clientAwaitFreeMinutes = awaitRates.getFreeMinutes();
            }
        }
    }

    public void update(Location location) {
        // Fixes from other providers are skipped. In await mode every fix is skipped, so waiting
        // adds neither distance nor low-speed time.
        if (mode != TaximeterMode.AWAIT_CLIENT && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            // m/s × 3600 / 1000 gives km/h, rounded; for example, 4.2 m/s becomes 15.12, which
            // rounds to 15.
            currentSpeed = Math.round(location.getSpeed() * 3600 / 1000);
            if (currentSpeed < minimumSpeedInKm) {
                startLowSpeedTimer();
            } else {
                stopLowSpeedTimer();
                increaseDistance(location);
            }
        }
    }

    private void increaseDistance(Location location) {
        // The first fix after start, restore or a low-speed stretch only sets the reference point
        // and adds no distance.
        if (lastLocation == null) {
            lastLocation = location;
        } else {
            float distanceDiff = getDistanceDiff(location);
            // The mode becomes DISTANCE on the second fix even when that jump is too small to
            // count.
            mode = TaximeterMode.DISTANCE;
            // small jumps are ignored as GPS noise
            if (!(distanceDiff < MIN_DISTANCE_DIFF)) {
                // lastLocation moves only when a jump is accepted, so slow drift is measured
                // against the kept point. With fixes 10 m apart, the first is skipped and the
                // second measures 20 m and adds it.
                distance += distanceDiff;
                lastLocation = location;
            }
        }
    }

    private void startLowSpeedTimer() {
        // The guard keeps one timer across consecutive slow fixes. Clearing lastLocation means
        // distance restarts from the next fast fix, so ground covered while slow is not billed as
        // distance.
        if (lowSpeedTimer == null) {
            lastLocation = null;
            mode = TaximeterMode.LOW_SPEED;
            lowSpeedTimer = new Timer();
            // With zero delay the first tick runs at once, so even a brief slow fix counts 1
            // second.
            lowSpeedTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    lowSpeedSeconds++;
                }
            }, 0, 1000);
        }
    }

    private void stopLowSpeedTimer() {
        if (lowSpeedTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled to let the next
            // start create a new one.
            lowSpeedTimer.cancel();
            lowSpeedTimer = null;
        }
    }

    private void startClientAwaitTimer() {
        if (clientAwaitTimer == null) {
            clientAwaitTimer = new Timer();
            clientAwaitTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    clientAwaitSeconds++;
                }
            }, 0, 1000);
        }
    }

    private void stopClientAwaitTimer() {
        if (clientAwaitTimer != null) {
            clientAwaitTimer.cancel();
            clientAwaitTimer = null;
        }
    }

    /**
     * Stops both timers once the trip is over.
     */
    public void stopTimers() {
        stopLowSpeedTimer();
        stopClientAwaitTimer();
    }

    /**
     * Counters resume from their saved values, so time between persisting and restoring is not
     * counted.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (mode == TaximeterMode.AWAIT_CLIENT) {
            startClientAwaitTimer();
        }
    }

    private void getDefaultsFromPreferences(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        kmPrice = preferences.getFloat(Preferences.KM_PRICE.name(), Preferences.KM_PRICE.defaultFloat());
        startingPrice = preferences.getFloat(Preferences.STARTING_PRICE.name(), Preferences.STARTING_PRICE.defaultFloat());
        minimumPrice = preferences.getFloat(Preferences.MIN_PRICE.name(), Preferences.MIN_PRICE.defaultFloat());
    }

    private float getDistanceDiff(Location currentLocation) {
        if (lastLocation != null && currentLocation != null) {
            return lastLocation.distanceTo(currentLocation);
        } else {
            return 0;
        }
    }

    public double calculatePrice() {
        // Example: start 2.00, km price 0.50 and 3000 m give 1.50; 120 low-speed seconds at 0.30 a
        // minute give 0.60. The sum, 4.10, is raised to a 5.00 minimum. Then 420 await seconds
        // with 5 free minutes charge 120 s at 0.40, adding 0.80 for 5.80.
        BigDecimal price = BigDecimal.valueOf(startingPrice);

        float distancePrice = ((kmPrice * distance) / 1000f);
        price = price.add(BigDecimal.valueOf(distancePrice));

        float lowSpeedPrice = (lowSpeedSeconds / (float) 60) * lowSpeedMinutePrice;
        price = price.add(BigDecimal.valueOf(lowSpeedPrice));

        BigDecimal minimumPrice = BigDecimal.valueOf(this.minimumPrice);
        if (price.compareTo(minimumPrice) < 0) {
            price = minimumPrice;
        }
        float waitingPrice = calculateClientAwaitPrice();
        price = price.add(BigDecimal.valueOf(waitingPrice));
        // The float parts are widened to double before this, so 0.1f enters as 0.10000000149…;
        // rounding half-up to 2 places removes such tails.
        return price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private float calculateClientAwaitPrice() {
        // Free minutes become seconds and are subtracted; a negative result means the wait is
        // still free and is clamped to 0.
        int chargedSeconds = clientAwaitSeconds - (clientAwaitFreeMinutes * 60);
        if (chargedSeconds < 0) {
            chargedSeconds = 0;
        }
        return (chargedSeconds / (float) 60) * clientAwaitMinutePrice;
    }

    public float getDistance() {
        return distance;
    }

    public float getDistanceKm() {
        return distance / 1000;
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public int getLowSpeedSeconds() {
        return lowSpeedSeconds;
    }

    public float getClientAwaitMinutePrice() {
        return clientAwaitMinutePrice;
    }

    public int getClientAwaitSeconds() {
        return clientAwaitSeconds;
    }

    public TaximeterMode getMode() {
        return mode;
    }

    public int getRemainingFreeSeconds() {
        // Clamped at 0 once the free minutes are used up.
        return Math.max(clientAwaitFreeMinutes * 60 - clientAwaitSeconds, 0);
    }

    public boolean toggleAwaitClient() {
        boolean isClientAwaited;
        // Await seconds are kept across toggles, so the free minutes apply once per trip. Leaving
        // await always sets DISTANCE, even before any GPS fix.
        if (mode == TaximeterMode.AWAIT_CLIENT) {
            mode = TaximeterMode.DISTANCE;
            stopClientAwaitTimer();
            isClientAwaited = false;
        } else {
            mode = TaximeterMode.AWAIT_CLIENT;
            stopLowSpeedTimer();
            startClientAwaitTimer();
            isClientAwaited = true;
        }
        return isClientAwaited;
    }
}
