package com.google.android.gms.common;

// Stands in for Google Play services' ConnectionResult.
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
