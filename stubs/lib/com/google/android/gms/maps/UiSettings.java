package com.google.android.gms.maps;

// Stands in for Google Maps' UiSettings: the placeholder has no gestures or controls to switch.
public class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
