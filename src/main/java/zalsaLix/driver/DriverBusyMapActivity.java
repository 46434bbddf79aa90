/*
 * Shows a live taximeter and map for one booking while the driver has a client on board. The
 * booking id arrives as an intent extra. The activity binds to BackgroundService, and once
 * connected it takes that booking's taximeter from the service and subscribes to its location
 * updates. Each accepted location fix advances the taximeter and refreshes the distance, price and
 * speed views. The "available" menu action sends a DriverDropOffClient PUT. Its response comes
 * back through onApiRequestActionComplete, which on success drops the taximeter from the service
 * and closes the screen. The back button is disabled, so that call or logout are the exits.
 */
package zalsaLix.driver;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.text.DecimalFormat;

import zalsaLix.ApiRequest.Objects.DropOffClientRequest;
import zalsaLix.driver.taximeter.Taximeter;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.location.LocationUpdateListener;
import zalsaLix.driverbooker.location.LocationUtil;
import zalsaLix.driverbooker.login.LoginService;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;
import zalsaLix.driverbooker.util.ConnectionHelper;

public class DriverBusyMapActivity extends ActionBarActivity implements WebServiceListener<DummyResponse> {

    /**
     * Zoom level used only for the first camera move after the map is set up; later moves keep the
     * user's zoom.
     */
    private static final float DEFAULT_ZOOM = 15;
    /**
     * Price is always shown with two decimals, e.g. 7 becomes "7.00"; distance with one, e.g. 3.46
     * becomes "3.5".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("#0.00");
    private static final DecimalFormat distanceFormat = new DecimalFormat("#0.0");

    private GoogleMap map;
    /**
     * While true, initMapView returns early and map stays null, which makes every
     * animateToMapCenter call a no-op.
     */
    private boolean mapDisabled = true;
    private BackgroundService backgroundService;
    private boolean serviceBound;
    /**
     * Obtained from the service's taximeter holder on connection; null when the holder has none,
     * in which case location updates only move the map.
     */
    private Taximeter taximeter;
    private int bookingTransactionId;

    // For displaying progress dialog during status change saving
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Don't let screen go to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the key is missing.
        bookingTransactionId = extras.getInt("bookingTransactionId");

        // The connection callback arrives later on the main thread, after onCreate returns, so the
        // layout set below already exists when updateTaximeterView looks up its views.
        bindBackgroundService();
        setContentView(R.layout.driver_busy_map);
    }

    private void bindBackgroundService() {
        Intent intent = new Intent(this, BackgroundService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            BackgroundService.BackgroundServiceBinder bsBinder = (BackgroundService.BackgroundServiceBinder) binder;
            backgroundService = bsBinder.getService();
            serviceBound = true;

            initMapView(backgroundService.getLocationManager());

            // From here on, every location update reaches this activity until onDestroy removes
            // the listener.
            backgroundService.getLocationListenerHolder().registerLocationUpdateListener(locationUpdateListener);

            // The taximeter is looked up by the booking id from the intent; the view is only
            // filled when the holder returns one.
            taximeter = backgroundService.getTaximeterHolder().getTaximeter(bookingTransactionId, null, DriverBusyMapActivity.this);
            if (taximeter != null) {
                updateTaximeterView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // backgroundService keeps its last reference, but the flag stops onDestroy and the
            // response handler from calling into it.
            serviceBound = false;
        }
    };

    private LocationUpdateListener locationUpdateListener = new LocationUpdateListener() {
        @Override
        public void onLocationUpdated(Location location) {
            // Skip network provider locations when GPS location present
            if (serviceBound && "network".equals(location.getProvider()) && LocationUtil.getValidGpsLocation(backgroundService.getLocationManager()) != null) {
                return;
            }

            animateToMapCenter(location, false);

            // Each accepted fix is fed to the taximeter before the views are redrawn, so the shown
            // distance and price always include it.
            if (taximeter != null) {
                taximeter.update(location);
                updateTaximeterView();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener can only be removed while the service reference is live.
        if (serviceBound && serviceConnection != null) {
            backgroundService.getLocationListenerHolder().removeLocationUpdateListener(locationUpdateListener);
        }
        // Unbinding runs even when the connection never completed, matching the bind made in
        // onCreate.
        unbindService(serviceConnection);
    }

    private void initMapView(LocationManager locationManager) {
        if (mapDisabled) {
            return;
        }

        // Without usable Google Play services the map cannot be created; the error dialog is built
        // but the method returns with map still null.
        int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, 0);
            return;
        }

        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setMyLocationEnabled(true);

        // Centers on the last known location at DEFAULT_ZOOM; a null location leaves the camera
        // where it is.
        Location lastKnownLocation = LocationUtil.getLastKnownLocation(locationManager);
        animateToMapCenter(lastKnownLocation, true);
    }

    private void updateTaximeterView() {
        TextView taximeterDistance = (TextView) findViewById(R.id.taximeterDistance);
        // Distance is formatted as, for example, "3.5" plus the short kilometre label; speed is
        // appended unformatted with the km/h label.
        taximeterDistance.setText(distanceFormat.format(taximeter.getDistanceKm()) + " " + getString(R.string.km_short));

        TextView taximeterPrice = (TextView) findViewById(R.id.taximeterPrice);
        taximeterPrice.setText(priceFormat.format(taximeter.calculatePrice()));

        TextView speedometer = (TextView) findViewById(R.id.speedometer);
        speedometer.setText(taximeter.getCurrentSpeed() + " " + getString(R.string.km_h));
    }

    private void animateToMapCenter(Location lastKnownLocation, boolean setDefaultZoom) {
        // Either a missing fix or an uninitialised map makes this a no-op.
        if (lastKnownLocation == null || map == null) {
            return;
        }

        LatLng latLng = LocationUtil.getLatLng(lastKnownLocation);
        // Keeps the user's current zoom unless the caller asks for the default, so routine updates
        // only pan the camera.
        float currentZoom = map.getCameraPosition().zoom;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, setDefaultZoom ? DEFAULT_ZOOM : currentZoom));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Two menu resources are merged into one menu: logout and change-to-available.
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        getMenuInflater().inflate(R.menu.menu_change_status_to_available, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.logout:
                // The second argument is passed through to LoginService; its meaning is defined
                // there.
                LoginService.logout(this, true);
                return true;

            case R.id.change_status_to_available:
                changeDriverStatusToAvailable();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void changeDriverStatusToAvailable() {
        // Checked before the dialog is shown, so an offline tap only shows a toast.
        if (!ConnectionHelper.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_LONG).show();
            return;
        }

        showStatusChangeProgressDialog();

        // The dialog is already up at this point, so the null-session branch must dismiss it
        // itself.
        Session session = SessionUtils.getSession(this);
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when changing driver status to available");
            progress.dismiss();
            return;
        }

        // The driver id comes from the session's user id, and the booking id from the intent
        // extra.
        DropOffClientRequest request = new DropOffClientRequest(session.getToken(), bookingTransactionId, session.getUserId());
        // This activity is the listener, so the response comes back through
        // onApiRequestActionComplete.
        WebServiceClient<DropOffClientRequest, DummyResponse> httpClient = new WebServiceClient<DropOffClientRequest, DummyResponse>(this, request, HttpCallVerb.PUT, DummyResponse.class);
        String url = getResources().getString(R.string.ApiUrl) + "DriverDropOffClient";
        httpClient.execute(url);
    }

    private void showStatusChangeProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getResources().getText(R.string.msg_status_change));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    public void onBackPressed() {
        // Disable back button
        return;
    }

    @Override
    public void onApiRequestActionComplete(ApiResponse<DummyResponse> response) {
        // progress was created in showStatusChangeProgressDialog just before the request was sent,
        // so it is non-null here.
        progress.dismiss();

        if (response.isSuccessful()) {
            // The taximeter is removed from the service only while bound; the activity closes on
            // success either way.
            if (serviceBound) {
                backgroundService.getTaximeterHolder().removeTaximeter(bookingTransactionId, this);
            }
            finish();
        } else {
            // On failure the activity stays open with the taximeter intact, so the driver can
            // retry.
            String errorMessage = ErrorHandlingUtil.localize(response.getError(), this);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
