/*
 * Shows client requests as markers on a map and opens the tapped request's screen. onCreate binds
 * the background service, and only once that connection completes does initMap register the marker
 * click handler and place the camera, from saved preferences or else from the last known device
 * location. A listener registered in onStart and removed in onDestroy receives list updates, posts
 * them to the UI thread, redraws the markers and refreshes the tab's request count. onPause saves
 * the camera centre and zoom so the next initMap can restore them.
 */
package zalsaLix.driver.orders.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.GeoLocation;
import zalsaLix.driver.R;
import zalsaLix.driver.request.SelectedRequestActivity;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.api.request.ActiveMapRequestListService;
import zalsaLix.driverbooker.api.request.BaseRequestListService;
import zalsaLix.driverbooker.location.LocationUtil;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

public class OrdersMapFragment extends SupportMapFragment {

    private List<ClientRequest> clientRequests;
    /**
     * Links each marker drawn by refreshOrdersMap to its request so a marker click can find it; it
     * is emptied whenever the map is cleared, so it only holds markers currently on the map.
     */
    private Map<Marker, ClientRequest> markers = new HashMap<Marker, ClientRequest>();

    private BaseRequestListService.RequestListUpdateListener requestListUpdateListener;

    private ServiceConnection serviceConnection;
    private boolean serviceBound;

    private ActionBar.Tab tab;

    /**
     * Returns this so the call can be chained; while tab is null, updateTabText leaves the label
     * alone.
     */
    public OrdersMapFragment setTab(ActionBar.Tab tab) {
        this.tab = tab;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is not set up here: initMap runs only from onServiceConnected, because it needs
        // the service's LocationManager.
        bindBackgroundService();
        requestListUpdateListener = new RequestListUpdateListenerImpl();
    }

    private void bindBackgroundService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                BackgroundService.BackgroundServiceBinder binder = (BackgroundService.BackgroundServiceBinder) serviceBinder;
                BackgroundService backgroundService = binder.getService();

                serviceBound = true;

                initMap(backgroundService.getLocationManager());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };

        Intent backgroundWorkingIntent = new Intent(getActivity(), BackgroundService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
		// onDestroy.
		getActivity().bindService(backgroundWorkingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initMap(LocationManager locationManager) {
        // When getMap returns null, initMap sets up neither the click handler nor the camera.
        GoogleMap googleMap = getMap();
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Session session = SessionUtils.getSession(getActivity());
                    if (session == null) {
                        Log.e("zalsalix/session", "Session is null when trying to select request from map view");
                        // Returning false tells the map the click was not consumed, so its default
                        // marker handling runs.
                        return false;
                    } else {
                        ClientRequest request = markers.get(marker);
                        Intent intent = new Intent(getActivity(), SelectedRequestActivity.class);
                        // The request is stored in the session before the activity starts, so
                        // SelectedRequestActivity can read it from there.
                        session.setSelectedRequest(request, getActivity());
                        startActivity(intent);
                        return true;
                    }
                }
            });

            LatLng target = null;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Coordinates are kept as strings, written by Double.toString in onPause and parsed
            // back here; zoom is kept as a float.
            Double latitude = Double.valueOf(sharedPreferences.getString(Preferences.ORDER_MAP_LATITUDE.name(), Preferences.ORDER_MAP_LATITUDE.defaultString()));
            Double longitude = Double.valueOf(sharedPreferences.getString(Preferences.ORDER_MAP_LONGITUDE.name(), Preferences.ORDER_MAP_LONGITUDE.defaultString()));
            float zoom = sharedPreferences.getFloat(Preferences.ORDER_MAP_ZOOM.name(), Preferences.ORDER_MAP_ZOOM.defaultFloat());

            // No stored camera position: fall back to the last known device location
            if (latitude == 0 && longitude == 0) {
                // If there is no last known location, target stays null and the camera is left
                // where it is.
                if (LocationUtil.getLastKnownLocation(locationManager) != null) {
                    Location lastKnownLocation = LocationUtil.getLastKnownLocation(locationManager);
                    target = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                }
            } else {
                target = new LatLng(latitude, longitude);
            }
            if (target != null) {
                // The saved zoom is used even when the target comes from the device location.
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
            }
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is looked up by class and current session; onDestroy repeats the same lookup
        // to remove this listener.
        ActiveMapRequestListService activeMapRequestListService = SingletonServiceFactory.getService(ActiveMapRequestListService.class, SessionUtils.getSession(getActivity()));
        activeMapRequestListService.addRequestListUpdateListener(requestListUpdateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            // Releases the binding made in onCreate.
            getActivity().unbindService(serviceConnection);
        }
        ActiveMapRequestListService mapRequestListService = SingletonServiceFactory.getService(ActiveMapRequestListService.class, SessionUtils.getSession(getActivity()));
        mapRequestListService.removeRequestListUpdateListener(requestListUpdateListener);
    }

    @Override
    public void onPause() {
        // Saves the camera before super.onPause, e.g. a centre of latitude 59.437 is stored as the
        // string "59.437" and read back by initMap.
        if (getMap() != null) {
            CameraPosition cameraPosition = getMap().getCameraPosition();
            LatLng target = cameraPosition.target;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Preferences.ORDER_MAP_LATITUDE.name(), Double.toString(target.latitude));
            editor.putString(Preferences.ORDER_MAP_LONGITUDE.name(), Double.toString(target.longitude));
            editor.putFloat(Preferences.ORDER_MAP_ZOOM.name(), getMap().getCameraPosition().zoom);
            editor.apply();
        }
        super.onPause();
    }

    private void refreshOrdersMap(List<ClientRequest> incomingRequests) {
        // The list is kept even when the map is null, so updateTabText can still count it.
        this.clientRequests = incomingRequests;
        if (getMap() != null) {
            // Clearing the map removes every marker, so the lookup table is emptied too and keeps
            // no stale markers.
            getMap().clear();
            markers.clear();
            for (ClientRequest clientRequest : clientRequests) {
                // Each marker sits at the itinerary's start address and is titled with its first
                // address line.
                GeoLocation geoLocation = clientRequest.Itinerary.StartAddress.GeoLocation;
                Marker marker = getMap().addMarker(new MarkerOptions().position(new LatLng(geoLocation.getLatitude(), geoLocation.getLongitude())).title(clientRequest.Itinerary.StartAddress.AddressLine1));
                markers.put(marker, clientRequest);
            }
        }
    }

    private void updateTabText() {
        if (tab != null) {
            // Fills the label pattern's placeholder with the request count, or 0 before any update
            // has arrived.
            tab.setText(MessageFormat.format(getString(R.string.label_orders_map_tab), clientRequests == null ? 0 : clientRequests.size()));
        }
    }

    private class RequestListUpdateListenerImpl implements BaseRequestListService.RequestListUpdateListener {

        @Override
        public void onRequestListUpdated(final List<ClientRequest> incomingRequests) {
            // getActivity is null while the fragment is detached; the update is dropped then.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The markers are refreshed first so the tab count is taken from the list
                        // just stored.
                        refreshOrdersMap(incomingRequests);
                        updateTabText();
                    }
                });
            }
        }
    }

}
