package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

// Stands in for Google Maps' GoogleMap: keeps markers, camera and listeners in memory, draws nothing.
public class GoogleMap {
    /** Markers added since the last clear(); a test fires a click with onMarkerClickListener. */
    public final List<Marker> markers = new ArrayList<Marker>();
    public OnMarkerClickListener onMarkerClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private View view;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    View attach(View placeholder) {
        view = placeholder;
        // As on the map's first layout, a new view size reports the camera.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                cameraChanged();
            }
        });
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignores the flag and checks no permission; Google Maps throws a SecurityException here when
     * location permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // No location layer to draw.
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * Accepts options without a position; Google Maps refuses to add a marker that has none.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Jumps at once and reports the change before returning; Google Maps animates and reports over
     * time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Bounds are fitted by Web Mercator: the world is 256 dp wide at zoom 0; padding is in px. */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target;
        double zoom = update.zoom;
        LatLngBounds bounds = update.bounds;
        if (bounds != null) {
            int padding = 2 * update.padding;
            if (view == null || view.getWidth() <= padding || view.getHeight() <= padding) {
                throw new IllegalStateException("Map size can't be 0");
            }
            float density = view.getResources().getDisplayMetrics().density;
            double north = mercatorY(bounds.northeast.latitude);
            double south = mercatorY(bounds.southwest.latitude);
            double width = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            zoom = Math.log(Math.min((view.getWidth() - padding) / width, (view.getHeight() - padding) / (south - north))
                    / density / 256) / Math.log(2);
            double y = Math.PI * (1 - north - south);
            target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(y))), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        }
        CameraPosition old = camera;
        camera = new CameraPosition(target, (float) Math.max(2, Math.min(21, zoom)));
        if (!target.equals(old.target) || camera.zoom != old.zoom) {
            cameraChanged();
        }
    }

    private void cameraChanged() {
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    /** 0 at the north edge of the world, 1 at the south edge. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
