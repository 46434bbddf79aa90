package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

// Stands in for Crashlytics, the crash-reporting service, not served: writes to the Android log.
public class Crashlytics implements Kit {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "User identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "User email: " + email);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "User name: " + name);
    }
}
