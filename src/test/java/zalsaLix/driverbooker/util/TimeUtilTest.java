/*
 * Fixes formatSeconds: 3549 s gives 59:09 with no hours, and 3605 s gives 01:00:05.
 */
package zalsaLix.driverbooker.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeUtilTest {
    @Test
    public void hoursAppearOnlyFromOneHourUp() {
        assertEquals("59:09", TimeUtil.formatSeconds(3549));
        assertEquals("01:00:05", TimeUtil.formatSeconds(3605));
    }
}
