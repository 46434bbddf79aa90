/*
 * Screen base for following one selected booking request on a map. It loads the request from the
 * session, shows client details, binds the background service and reacts to status changes pushed
 * from the server. Binding in onCreate completes asynchronously in the service connection
 * callback, which places the destination marker, feeds the last known location into the map and
 * registers for live location updates, so location-driven work waits for the binding. Hub messages
 * and refetches both go through validateRequestStatus, which decides whether to notify, finish or
 * hand off to the subclass's next screen. Cancellation uses a one-shot DriverCancelRequestService
 * whose result event removes the request from the session.
 */
package zalsaLix.driver.request;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.driver.api.ResponseListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import zalsaLix.ApiRequest.Objects.Address;
import zalsaLix.ApiRequest.Objects.CancelReason;
import zalsaLix.ApiRequest.Objects.ClientInfo;
import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.ApiHelpers.DriverCancelRequestEvent;
import zalsaLix.driverbooker.ApiHelpers.DriverCancelRequestListener;
import zalsaLix.driverbooker.ApiHelpers.DriverCancelRequestService;
import zalsaLix.driverbooker.alert.DriverAlertService;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.api.request.RequestService;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.hub.BaseHubListener;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.location.LocationUpdateListener;
import zalsaLix.driverbooker.location.LocationUtil;
import zalsaLix.driverbooker.login.LoginService;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;
import zalsaLix.driverbooker.ui.util.AddressTableUtil;
import zalsaLix.driverbooker.util.NotificationDialogUtil;

/**
 * Subclasses supply the layout through getContentViewId and decide where a still-active request
 * goes next in shouldRedirectToNextActivity and redirectToNextActivity; the protected boolean
 * methods near the end are switches they may override.
 */
public abstract class BaseMapActivity extends AppCompatActivity implements DriverCancelRequestListener
{
  /**
   * Starts as the session's selected request and is replaced by each matching update in
   * validateRequestStatus, so later reads see the latest server copy.
   */
  protected ClientRequest currentRequest;
  /**
   * Spinner shown while a cancellation call is in flight; it is not cancelable, so it stays until
   * handleDriverCancelRequestEvent hides it or onStop dismisses it.
   */
  protected ProgressDialog progress;
  protected Session session;
  protected BackgroundService backgroundService;
  /**
   * Set only by the connection callback; code that reaches into backgroundService checks this flag
   * first, because that field is null until the binding completes.
   */
  protected boolean serviceBound;
  /**
   * Prebuilt dialog with an Error title and a Close button that only closes it, left for
   * subclasses to show.
   */
  protected AlertDialog.Builder alertBuilder;
  /**
   * Its decimal separator is forced to '.' in onCreate, so the formatted distance and price use a
   * dot whatever the device locale.
   */
  protected DecimalFormatSymbols symbols = new DecimalFormatSymbols();
  private TextView errorView;
  private DriverCancelRequestService driverCancelRequestService;
  /**
   * One instance for the activity's lifetime, so the object added in onStart is the same one
   * removed later.
   */
  private final RequestChangedListener requestChangedListener = new RequestChangedListener();

  /**
   * Zoom used when the camera can only center on the driver because no marker exists yet.
   */
  private static final float DEFAULT_ZOOM = 15;
  private GoogleMap map;
  protected LatLng clientLocation;
  protected LatLng destination;
  private Rect currentMapSpan;
  /**
   * Holds only the markers added by showClientMarker and showDestinationMarker; changeZoom fits
   * the camera to these plus the driver's position.
   */
  private List<Marker> markers = new ArrayList<Marker>();

  /**
   * With the default true, initMap leaves map null and every map method below falls through its
   * null check; a subclass must clear it before onCreate calls initMap to get a map.
   */
  protected boolean mapDisabled = true;
  /**
   * Stays false until the map reports its first camera change; changeZoom does nothing before
   * then.
   */
  private boolean mapInitialized;

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      BackgroundService.BackgroundServiceBinder serviceBinder = (BackgroundService.BackgroundServiceBinder) binder;
      backgroundService = serviceBinder.getService();
      serviceBound = true;

      // Runs before the listener is registered, so the destination and initial driver position are
      // in place before live fixes arrive; the subclass hook comes last and sees a fully wired
      // service.
      initMapView(backgroundService.getLocationManager());
      backgroundService.getLocationListenerHolder().registerLocationUpdateListener(locationUpdateListener);
      BaseMapActivity.this.onServiceConnected(backgroundService);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag is cleared; backgroundService keeps its last reference, and the guards
      // elsewhere rely on the flag alone.
      serviceBound = false;
    }
  };

  protected abstract int getContentViewId();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout must be set before any findViewById below, including the errorView that hideError
    // uses.
    setContentView(getContentViewId());

    // Binding is asynchronous; nothing below may use backgroundService, which stays null until the
    // connection callback runs.
    bindBackgroundService();

    session = SessionUtils.getSession(this);

    // The selected request is assumed present; a null here fails on the next line.
    currentRequest = session.getSelectedRequest();

    // clientLocation stays null without a start address, which later keeps showClientMarker from
    // adding a client marker.
    if (currentRequest.getItinerary() != null && currentRequest.getItinerary().getStartAddress() != null) {
      Address startAddress = currentRequest.getItinerary().getStartAddress();
      clientLocation = LocationUtil.getLatLng(startAddress.getLocation());
    }

    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    symbols.setDecimalSeparator('.');

    errorView = (TextView) findViewById(R.id.errorView);
    hideError();

    progress = new ProgressDialog(this);
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.setMessage(getResources().getString(R.string.spinRequest));
    progress.setIndeterminate(true);
    progress.setCancelable(false);

    alertBuilder = new AlertDialog.Builder(this).setTitle("Error").setNeutralButton("Close", null);

    initMap();

    // Must run before the lookup below: once one view is removed, findViewById for it returns
    // null, and that result picks the branch that fills in the client details.
    toggleCallClientVisibility();

    Button btnCallClient = (Button) this.findViewById(R.id.callClient);
    ClientInfo clientInfo = currentRequest.ClientInfo;
    if (btnCallClient != null) {
      btnCallClient.setText(clientInfo != null ? clientInfo.Name : null);

      btnCallClient.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          dialClientNumber();
        }
      });
    } else {
      TextView clientName = (TextView) this.findViewById(R.id.clientName);
      String name = clientInfo != null ? clientInfo.Name : "";
      // For a client named N with 4 transactions this gives "N (4)", and without client info "
      // (0)"; the phone number is appended only when the driver may see client numbers.
      String text = name + " (" + (clientInfo != null ? clientInfo.Transactions : 0) + ")";
      if (session.getDriverInfo() != null && session.getDriverInfo().CanSeeClientNumber && clientInfo != null && clientInfo.PhoneNumber != null) {
        text += " " + clientInfo.PhoneNumber;
      }
      clientName.setText(text);

    }
  }

  private void bindBackgroundService()
  {
    Intent intent = new Intent(this, BackgroundService.class);
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Only a dialog that is showing is dismissed; a cancellation result arriving afterwards still
    // calls hide on it.
    if (progress != null && progress.isShowing()) {
      progress.dismiss();
    }
  }

  private void initMap()
  {
    if (!mapDisabled) {
      map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
      // Gestures and zoom buttons are off because the camera is moved only by changeZoom.
      map.getUiSettings().setAllGesturesEnabled(false);
      map.getUiSettings().setZoomControlsEnabled(false);
      map.setMyLocationEnabled(true);
      // The first camera change marks the map ready and fits the view at once; later changes fit
      // it again.
      map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
      {
        @Override
        public void onCameraChange(CameraPosition cameraPosition)
        {
          mapInitialized = true;
          changeZoom();
        }
      });
    }
  }

  private void toggleCallClientVisibility()
  {
    // Both views share one parent. Only the one that is not needed is removed. A layout with only
    // callClient keeps it.
    if (this.findViewById(R.id.clientName) == null) {
      return;
    }
    ViewManager manager = (ViewManager) this.findViewById(R.id.clientName).getParent();
    if (isClientNumberButtonVisible()) {
      manager.removeView(this.findViewById(R.id.clientName));
    } else {
      manager.removeView(this.findViewById(R.id.callClient));
    }
  }

  /**
   * True only when the device can place calls, the driver may see client numbers and the layout
   * has a callClient view; all three are needed to keep the call button.
   */
  private boolean isClientNumberButtonVisible()
  {
    return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
            session.getDriverInfo() != null &&
            session.getDriverInfo().CanSeeClientNumber &&
            findViewById(R.id.callClient) != null;
  }

  /**
   * Called from the connection callback with the service's LocationManager.
   */
  protected void initMapView(LocationManager locationManager)
  {
    //Draw the destination marker
    Address finalDestination = currentRequest.getDestinationAddress();
    if (finalDestination != null) {
      // destination is set whatever isDestinationMarkerVisible returns; showDestinationMarker
      // applies that check itself.
      double destLat = finalDestination.GeoLocation.Latitude;
      double destLong = finalDestination.GeoLocation.Longitude;
      destination = new LatLng(destLat, destLong);

      showDestinationMarker();
    }

    //Set up user position
    Location lastLocation = LocationUtil.getLastKnownLocation(locationManager);
    if (lastLocation != null) {
      refreshDriverLocation(lastLocation);
    }
  }

  /**
   * errorView is looked up in onCreate, so showError and hideError must not run before
   * setContentView.
   */
  protected void showError(String errorMessage)
  {
    errorView.setVisibility(View.VISIBLE);
    errorView.setText(errorMessage);
  }

  protected void hideError()
  {
    errorView.setText(null);
    errorView.setVisibility(View.GONE);
  }

  protected void drawPathToClient()
  {

  }

  protected void drawPathToDestination()
  {

  }

  /**
   * Called for the initial fix and for every location that locationUpdateListener passes on; a
   * null location is ignored.
   */
  protected void refreshDriverLocation(Location location)
  {
    if (location != null) {
      List<LatLng> items = new ArrayList<LatLng>();

      LatLng driverLatLng = LocationUtil.getLatLng(location);

      //driver
      items.add(driverLatLng);

      //client unless the destination marker is shown in the full booking flow
      boolean hasClient = session.isSimplifiedBookingFlow() || destination == null || (destination != null && !isDestinationMarkerVisible());
      if (clientLocation != null && hasClient) {
        items.add(clientLocation);
      }

      // destination marker
      if (isDestinationMarkerVisible() && destination != null) {
        items.add(destination);
      }

      // Get biggest and lowest lat+lng from list
      LatLng smallestCoords = getMinCoordinates(items);
      LatLng greatestCoords = getMaxCoordinates(items);

      // Only GPS fixes move the driver marker through the refreshDriverMarker hook; network fixes
      // still reach changeZoom below.
      if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
        refreshDriverMarker(driverLatLng);
      }

      changeZoom();
    }
  }

  /**
   * Used when there are no markers to fit; centers on the driver at DEFAULT_ZOOM and does nothing
   * without a location or a map.
   */
  private void animateToMapCenter(Location lastKnownLocation)
  {
    if (lastKnownLocation != null && map != null) {
      LatLng latLng = LocationUtil.getLatLng(lastKnownLocation);
      map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
    }
  }

  /**
   * Fits the camera only after the map's first camera change has set mapInitialized, and only
   * while a map exists.
   */
  private void changeZoom()
  {
    if (mapInitialized && map != null) {
      Location lastKnownLocation = null;

      // Without a bound service there is no location manager to ask, so only the markers are
      // fitted.
      if (serviceBound) {
        lastKnownLocation = LocationUtil.getLastKnownLocation(backgroundService.getLocationManager());
      }

      //when there are no markers yet
      if (markers.isEmpty()) {
        animateToMapCenter(lastKnownLocation);
      } else {
        //show all markers + driver when available
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
          builder.include(marker.getPosition());
        }

        if (lastKnownLocation != null) {
          builder.include(LocationUtil.getLatLng(lastKnownLocation));
        }

        LatLngBounds bounds = builder.build();
        // The intrinsic height of the kl drawable becomes the padding around the bounds; 0 is used
        // when the drawable cannot be loaded.
        Drawable marker = getResources().getDrawable(R.drawable.kl);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, marker != null ? marker.getIntrinsicHeight() : 0);

        // moveCamera jumps without animation, unlike animateToMapCenter.
        map.moveCamera(cameraUpdate);
      }
    }
  }

  private boolean shouldZoomIn(int spanLat, int spanLon)
  {
    int currentWidth = currentMapSpan.width() / 2;
    int currentHeight = currentMapSpan.height() / 2;
    return currentWidth >= spanLat &&
            currentHeight >= spanLon;
  }

  private boolean shouldZoomOut(int spanLat, int spanLon)
  {
    return false;
  }

  private LatLng getMaxCoordinates(List<LatLng> items)
  {
    return null;
  }

  private LatLng getMinCoordinates(List<LatLng> items)
  {
    return null;
  }

  private boolean ensureMarkersVisibility(LatLng minimum, LatLng maximum)
  {
    return true;
  }

  /**
   * Empty here; subclasses override it to draw the driver at a GPS position.
   */
  public void refreshDriverMarker(LatLng coords)
  {
    //hook
  }

  /**
   * Each call adds another marker to the map and to markers; nothing here removes earlier ones.
   */
  public void showClientMarker()
  {
    if (map != null && clientLocation != null) {
      Marker clientMarker = map.addMarker(new MarkerOptions()
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.kl))
              .position(clientLocation));
      markers.add(clientMarker);
    }
  }

  private void showDestinationMarker()
  {
    if (isDestinationMarkerVisible() && map != null) {
      Marker destinationMarker = map.addMarker(new MarkerOptions()
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.fin))
              .position(destination));
      markers.add(destinationMarker);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The logout menu is always present; the cancel menu is added only where
    // isCancelRequestAvailable allows it.
    getMenuInflater().inflate(R.menu.menu_logout, menu);
    if (isCancelRequestAvailable()) {
      getMenuInflater().inflate(R.menu.menu_cancel_request, menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.logout:
        LoginService.logout(BaseMapActivity.this, true);
        break;
      case R.id.menu_cancel_request:
        // Checked again on selection; when cancelling is not allowed, the item is reported as
        // unhandled.
        if (isCancelRequestAvailable()) {
          showCancellationDialog();
        } else {
          result = false;
        }
        break;
      case R.id.action_driver_alert:
        sendDriverAlert();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  private void showCancellationDialog()
  {
    String reason2 = getResources().getString(R.string.btn_cancel_reason2);
    String reason3 = getResources().getString(R.string.btn_cancel_reason3);

    // The two offered reasons; each one's index is turned into a reason code in the click
    // listener.
    final CharSequence[] items = { reason2, reason3 };

    AlertDialog.Builder builder = new AlertDialog.Builder( this);
    builder.setTitle("");
    builder.setItems(items, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick( DialogInterface dialog, int item)
      {
        // Index 0 sends reason code 2 and index 1 sends 3, matching the btn_cancel_reason2 and
        // btn_cancel_reason3 strings in order.
        cancelRequest(item + 2);
      }
    });

    AlertDialog alert = builder.create();

    alert.show();
  }

  private void sendDriverAlert()
  {
    // Reads the session again instead of using the field; logs and returns when none is available.
    Session session = SessionUtils.getSession(this);

    if (session == null) {
      Log.e("zalsalix/session", "Session is null when trying to send driver alert");
      return;
    }

    new DriverAlertService().sendAlert(session.getUserId(), this);
  }

  private boolean isCancelRequestAvailable()
  {
    // A ClientDropoffActivity allows cancelling only in the simplified booking flow, a
    // SelectedRequestActivity never, and every other subclass always.
    return (this instanceof ClientDropoffActivity) ? session.isSimplifiedBookingFlow() : !(this instanceof SelectedRequestActivity);
  }

  /**
   * After this reason succeeds, handleDriverCancelRequestEvent keeps the activity open.
   */
  protected void clientDidNotAppear()
  {
    cancelRequest(CancelReason.CLIENT_DID_NOT_APPEAR.getCode());
  }

  /**
   * Shows the spinner, then starts the call on a new service that reports back through
   * handleDriverCancelRequestEvent; the id comes from the session's selected request, not from
   * currentRequest.
   */
  private void cancelRequest(int reason)
  {
    progress.show();
    driverCancelRequestService = new DriverCancelRequestService();
    driverCancelRequestService.addEventListener(this);
    driverCancelRequestService.CancelRequest(session.getSelectedRequest().BookingTransactionId, session.getUserId(), session.getToken(), reason, getResources().getString(R.string.ApiUrl));
  }

  @Override
  protected void onStart()
  {
    currentMapSpan = null;
    // Registered on every start. finish, onBackPressed and onDestroy unregister it.
    addRequestChangedListener();
    super.onStart();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Only a bound service holds the location listener. It is removed while backgroundService is
    // still reachable; the binding made in onCreate is released either way.
    if (serviceBound && serviceConnection != null) {
      backgroundService.getLocationListenerHolder().removeLocationUpdateListener(locationUpdateListener);
    }
    unbindService(serviceConnection);
    removeRequestChangedListener();
  }

  @Override
  public void finish()
  {
    // Unregistering here and in onBackPressed stops hub updates as soon as the screen starts
    // leaving, before onDestroy.
    removeRequestChangedListener();
    super.finish();
  }

  @Override
  public void onBackPressed()
  {
    // canReturn is false unless overridden, so the back button does nothing by default.
    if (canReturn()) {
      removeRequestChangedListener();
      super.onBackPressed();
    }
  }

  /**
   * Hub subscriber for BOOKING_TRANSACTION_CHANGED messages typed as ClientRequest; both of its
   * callbacks end in validateRequestStatus.
   */
  private class RequestChangedListener extends BaseHubListener<ClientRequest>
  {
    public RequestChangedListener()
    {
      super(Hub.BOOKING_TRANSACTION_CHANGED, ClientRequest.class);
    }

    @Override
    public void onMessage(ClientRequest updatedRequest)
    {
      validateRequestStatus(updatedRequest);
    }

    @Override
    public void onConnectionReopened()
    {
      // After a reconnect, the request is fetched from the API instead of waiting for the next
      // message.
      reloadRequestAndValidateStatus();
    }
  }

  private void addRequestChangedListener()
  {
    // Adding and removing both respect isRequestChangedListenerEnabled, so a subclass that returns
    // false never subscribes.
    if (isRequestChangedListenerEnabled()) {
      BackgroundService.addRequestChangedListener(requestChangedListener);
    }
  }

  protected void removeRequestChangedListener()
  {
    if (isRequestChangedListenerEnabled()) {
      BackgroundService.removeRequestChangedListener(requestChangedListener);
    }
  }

  protected boolean isRequestChangedListenerEnabled()
  {
    return true;
  }

  protected boolean canReturn()
  {
    return false;
  }

  /**
   * Read by showDestinationMarker and refreshDriverLocation; true unless overridden.
   */
  protected boolean isDestinationMarkerVisible()
  {
    return true;
  }

  @Override
  public void handleDriverCancelRequestEvent(EventObject e)
  {
    progress.hide();
    // The listener is dropped on each result, because cancelRequest registers on a fresh service
    // for every attempt.
    driverCancelRequestService.removeEventListener(this);

    DriverCancelRequestEvent event = (DriverCancelRequestEvent) e;

    if (!event.response.isSuccessful()) {
      // On failure the request stays in the session and the screen stays open with a localized
      // error.
      showError(ErrorHandlingUtil.localize(event.response.getError(), this));
    } else {
      // The request leaves the session only once the server has accepted the cancellation.
      session.removeTakenRequest(session.getSelectedRequest().BookingTransactionId, this);
      // After a client-did-not-appear cancellation the screen stays open; any other reason closes
      // it.
      if (event.reason != CancelReason.CLIENT_DID_NOT_APPEAR.getCode()) {
        sendRequestCancelledSms();
        finish();
      }
    }
  }

  private void sendRequestCancelledSms()
  {
  }

  protected void dialClientNumber()
  {
    // ACTION_DIAL opens the dialer with the number filled in and does not place the call itself;
    // nothing happens without telephony or client info.
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && currentRequest.ClientInfo != null) {
      Intent callIntent = new Intent(Intent.ACTION_DIAL);
      callIntent.setData(Uri.parse("tel:" + currentRequest.ClientInfo.PhoneNumber));
      startActivity(callIntent);
    }
  }

  /**
   * Registered in the connection callback and removed in onDestroy.
   */
  private LocationUpdateListener locationUpdateListener = new LocationUpdateListener()
  {
    @Override
    public void onLocationUpdated(Location location)
    {
      // Network locations are ignored while a valid GPS location is available.
      if (!serviceBound ||
              !LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) ||
              LocationUtil.getValidGpsLocation(backgroundService.getLocationManager()) == null) {
        BaseMapActivity.this.onLocationUpdated(location);
      }
    }
  };

  /**
   * Subclasses may override this to react to each accepted fix; the default redraws the driver
   * location.
   */
  protected void onLocationUpdated(Location location)
  {
    refreshDriverLocation(location);
  }

  protected void addAddresses()
  {
    TableLayout tableLayout = (TableLayout) findViewById(R.id.requestAddresses);
    // Preview screens pass false as the third argument.
    AddressTableUtil.addAddressRows(tableLayout, currentRequest, !isRequestPreview());
  }

  protected void setCommentText()
  {
    // The comment is shown only when there is one and this is not a preview; otherwise the label
    // and the text are both removed from their shared parent.
    if (currentRequest.Comment != null && !isRequestPreview()) {
      ((TextView) findViewById(R.id.comment_text)).setText(currentRequest.Comment);
    } else {
      ViewManager manager = (ViewManager) findViewById(R.id.comment_label).getParent();
      manager.removeView(findViewById(R.id.comment_label));
      manager.removeView(findViewById(R.id.comment_text));
    }
  }

  protected boolean isRequestPreview()
  {
    return false;
  }

  protected String getFormattedDistance()
  {
    // With the dot separator, a distance of 12.34 formats as "12.3km" and 5.0 as "5km", since '#'
    // drops trailing zeros.
    DecimalFormat twoDForm = new DecimalFormat("#.#", symbols);
    return twoDForm.format(currentRequest.Itinerary.Distance) + "km";
  }

  protected String getFormattedPrice()
  {
    // A price of 7.5 with currency code C formats as "7.5C" and 7.456 as "7.46C"; the code follows
    // with no space.
    DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);
    return twoDForm.format(currentRequest.Itinerary.Price) + currentRequest.Itinerary.Currency.Code;
  }

  protected boolean shouldValidateRequestStatus(ApiResponse<?> response)
  {
    // Returns true for a timeout or for an error whose code maps to one of the three listed
    // errors, telling the caller to re-check the request; any other error, or none, gives false.
    boolean result = false;

    if (response.isTimeoutOccurred()) {
      result = true;
    } else if (response.getError() != null) {
      zalsaLix.driverbooker.error.Error error = zalsaLix.driverbooker.error.Error.fromCode(response.getError().getCode());
      if (error == zalsaLix.driverbooker.error.Error.REQUEST_ALREADY_TAKEN ||
              error == zalsaLix.driverbooker.error.Error.REQUEST_NOT_AVAILABLE ||
              error == zalsaLix.driverbooker.error.Error.STATUS_IS_INVALID_FOR_REQUESTED_OPERATION) {
        result = true;
      }
    }

    return result;
  }

  protected void reloadRequestAndValidateStatus()
  {
    ResponseListener<ClientRequest> listener = new ResponseListener<ClientRequest>()
    {
      @Override
      public void onResponse(ClientRequest clientRequest)
      {
        validateRequestStatus(clientRequest);
      }

      @Override
      protected String getRequestPath()
      {
        return ApiService.GET_REQUEST.getPath();
      }

      @Override
      protected Context getContext()
      {
        return BaseMapActivity.this;
      }
    };

    // Fetches the request by its BookingTransactionId and runs the result through
    // validateRequestStatus.
    new RequestService().getSingleClientRequest(this, currentRequest.BookingTransactionId, listener);
  }

  protected void validateRequestStatus(ClientRequest updatedRequest)
  {
    // Updates for other transactions and null results are ignored; a match replaces currentRequest
    // before the checks.
    if (updatedRequest != null && updatedRequest.BookingTransactionId == currentRequest.BookingTransactionId) {
      currentRequest = updatedRequest;
      boolean completedByOperator = updatedRequest.Status == RequestStatus.CompletedByOperator;
      boolean cancellationRequested = updatedRequest.Status == RequestStatus.CancellationRequested;
      boolean cancellationConfirmed = updatedRequest.Cancellation != null &&
              updatedRequest.Cancellation.Status == 1;
      boolean cancellationRejected = updatedRequest.Cancellation != null &&
              updatedRequest.Cancellation.Status == 3;

      // Checks run in this order, so a confirmed cancellation wins over operator completion.
      // Status CancellationRequested with Cancellation.Status 1 shows the order-cancelled dialog
      // and finishes; Cancellation.Status 3 only shows a notice and keeps the screen.
      if (cancellationRequested && cancellationConfirmed) {
        NotificationDialogUtil.notifyAndFinish(this, R.string.dlg_title_order_cancelled, R.string.dlg_msg_order_cancelled);
      } else if (completedByOperator) {
        NotificationDialogUtil.notifyAndFinish(this, R.string.dlg_title_order_completed, R.string.dlg_msg_order_completed);
      } else if (cancellationRejected) {
        NotificationDialogUtil.notify(this, R.string.dlg_title_order_not_cancelled, R.string.dlg_msg_cancellation_declined);
      } else if (!updatedRequest.IsActive) {
        NotificationDialogUtil.notifyAndFinish(this, R.string.dlg_title_order_inactive, R.string.dlg_msg_order_inactive);
      } else if (shouldRedirectToNextActivity()) {
        // Only an active request that none of the earlier checks matched reaches the subclass
        // redirect.
        redirectToNextActivity();
      }
    }
  }

  protected abstract void redirectToNextActivity();

  protected abstract boolean shouldRedirectToNextActivity();

  protected Location getLastKnownLocation()
  {
    // Null while the service is not bound.
    return serviceBound? LocationUtil.getLastKnownLocation(backgroundService.getLocationManager()) : null;
  }

  /**
   * Called last in the connection callback, after the map and the location listener are set up.
   */
  protected void onServiceConnected(BackgroundService backgroundService)
  {
    // hook
  }
}
