package com.google.android.gms.maps.model;

// Stands in for Google Maps' BitmapDescriptor: a marker icon, never drawn here.
public final class BitmapDescriptor {
}
