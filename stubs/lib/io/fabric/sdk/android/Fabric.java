package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

// Stands in for Fabric, the crash-reporting service's starter, not served: it only logs.
public final class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
        }
    }
}
