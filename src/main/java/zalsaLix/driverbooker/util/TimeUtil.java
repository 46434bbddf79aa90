/*
 * Formats a number of seconds as mm:ss, or as hh:mm:ss once the value reaches an hour.
 */
package zalsaLix.driverbooker.util;

import android.support.annotation.NonNull;

public class TimeUtil {
    public static String formatSeconds(int time) {
        // For example, 3725 splits into 1 hour, 2 minutes and 5 seconds, giving "01:02:05", while
        // 59 gives "00:59".
        int hr = time / 3600;
        int rem = time % 3600;
        int mn = rem / 60;
        int sec = rem % 60;

        String hrStr = hr > 0 ? leadingZero(hr) + ":" : "";
        String mnStr = leadingZero(mn);
        String secStr = leadingZero(sec);

        return hrStr + mnStr + ":" + secStr;
    }

    @NonNull
    private static String leadingZero(int val) {
        return (val < 10 ? "0" : "") + val;
    }
}
