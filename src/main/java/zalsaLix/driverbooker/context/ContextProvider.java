package zalsaLix.driverbooker.context;

import android.content.Context;

/**
 * Holds the application context for code that has no other way to reach it.
 */
public class ContextProvider {

    public static Context context;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so this static field does
        // not hold an Activity.
        ContextProvider.context = context.getApplicationContext();
    }

    public static Context getContext(){
        return context;
    }

}
