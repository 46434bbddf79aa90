package com.google.android.gms.maps.model;

// Stands in for Google Maps' Marker: what GoogleMap.addMarker kept of its options.
public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
