/*
 * Runs as a foreground Android service that keeps location tracking, hub connections and request
 * assignment going while the app is in the background. onStartCommand sets everything up once:
 * location listeners, a persistent notification, two timers, the request-list services, the
 * taximeter and hub listeners. onDestroy tears these down. Requests reach assignRequest by two
 * paths, a 70 s poll of the driver's taken requests and a push from the request-assigned hub, and
 * both update the shared Session. Other components bind to the service to reach its location
 * manager, listener holder and taximeter.
 */
package zalsaLix.driverbooker.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import ee.zalsalix.driver.api.ResponseListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driver.database.DatabaseHelper;
import zalsaLix.driver.request.TaxiArrivedActivity;
import zalsaLix.driver.taximeter.TaximeterHolder;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.api.request.ActiveMapRequestListService;
import zalsaLix.driverbooker.api.request.PreliminaryRequestListService;
import zalsaLix.driverbooker.api.request.RequestService;
import zalsaLix.driverbooker.api.request.UrgentRequestListService;
import zalsaLix.driverbooker.context.ContextProvider;
import zalsaLix.driverbooker.hub.BaseHubListener;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.hub.HubConnectionHolder;
import zalsaLix.driverbooker.location.DriverLocationService;
import zalsaLix.driverbooker.location.LocationListenerHolder;
import zalsaLix.driverbooker.location.LocationUpdateListener;
import zalsaLix.driverbooker.model.RequestType;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;
import zalsaLix.driverbooker.util.RequestNotificationUtil;

public class BackgroundService extends Service {

    public static final int NOTIFICATION_ID = 1;

    /**
     * Static, so it is not tied to one service instance and screens can register through
     * addRequestChangedListener without binding. It is the listener registered with the hub for
     * booking-transaction changes.
     */
    private static final HubBroadcaster REQUEST_CHANGED_HUB_BROADCASTER = new HubBroadcaster();

    private Session session;

    private final BackgroundServiceBinder binder = new BackgroundServiceBinder();
    private LocationManager locationManager;
    private Timer driverRequestsUpdateTimer, hubStatusUpdateTimer;
    private TaximeterHolder taximeterHolder = new TaximeterHolder();
    /**
     * Read by getNotificationBuilder. It starts as the disconnected icon, and updateStatusIcon
     * switches it.
     */
    private int notificationIcon = R.drawable.ic_close_box_outline_white_24dp;
    private LocationListenerHolder locationListenerHolder;
    private HubConnectionHolder.HubStateListener hubStateListener;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Session and context are refreshed on every start, including sticky restarts, before the
        // guard below returns.
        session = SessionUtils.getSession(this);
        ContextProvider.init(this);
        // A repeated start keeps the listeners and timers of the first one.
        if (locationListenerHolder != null) {
            return START_STICKY;
        }
        // Must run before startDriverLocationUpdates, which does nothing while
        // locationListenerHolder is null. It also sets the field that the guard above checks.
        initLocationManager();
        // updateStatusIcon later posts with the same NOTIFICATION_ID, so its updates replace this
        // notification instead of adding new ones.
        startForeground(NOTIFICATION_ID, getNotificationBuilder().build());
        startDriverLocationUpdates();
        startQueryingDriverRequests();
        startQueryingHubStatuses();
        activateRequestListServices();
        taximeterHolder.start(this);
        hubStateListener = new HubConnectionHolder.HubStateListener() {
            @Override
            public void onStateChanged(boolean allHubsUp) {
                // While a disconnect is requested, state changes caused by hubs shutting down
                // leave the icon as it is.
                if (!HubConnectionHolder.isDisconnectRequested()) {
                    updateStatusIcon(allHubsUp);
                }
            }
        };
        HubConnectionHolder.addHubStateListener(hubStateListener);
        HubConnectionHolder.addListener(Hub.REQUEST_ASSIGNED_TO_DRIVER, new RequestAssignedToDriverHubListener(ClientRequest.class), this);
        HubConnectionHolder.addListener(Hub.BOOKING_TRANSACTION_CHANGED, REQUEST_CHANGED_HUB_BROADCASTER, this);
        return START_STICKY;
    }

    private void updateStatusIcon(boolean allHubsUp) {
        // Called from the 5 s timer thread and from hub state callbacks. The field is set before
        // building because getNotificationBuilder reads it.
        notificationIcon = allHubsUp ? R.drawable.ic_car_white_24dp : R.drawable.ic_close_box_outline_white_24dp;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(
                NOTIFICATION_ID,
                getNotificationBuilder().build());
    }

    private void initLocationManager() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListenerHolder = new LocationListenerHolder();
        locationListenerHolder.startGpsListener(this, locationManager, 0, 5);
        locationListenerHolder.startNetworkListener(this, locationManager, 0, 0);
    }

    private void activateRequestListServices() {
        SingletonServiceFactory.getService(UrgentRequestListService.class, session).activateService(this);
        SingletonServiceFactory.getService(PreliminaryRequestListService.class, session).activateService(this);
        SingletonServiceFactory.getService(ActiveMapRequestListService.class, session).activateService(this);
    }

    @NonNull
    public NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(notificationIcon);
        mBuilder.setContentTitle(getString(R.string.notification_main_title));
        mBuilder.setContentText(getString(R.string.notification_main_description));
        mBuilder.setWhen(System.currentTimeMillis());

        // Tapping opens the app's launch activity. Request code 0 with FLAG_UPDATE_CURRENT makes
        // each rebuild reuse one PendingIntent and update it rather than create another.
        Intent nIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent intent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);
        return mBuilder;
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
        HubConnectionHolder.removeHubStateListener(hubStateListener);

        // Hub disconnection runs in an AsyncTask so it stays off the main thread that calls
        // onDestroy. onDestroy does not wait for it to finish.
        AsyncTask<Void, Void, Void> signalrShutdown = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HubConnectionHolder.disconnectAll();
                return null;
            }
        };
        signalrShutdown.execute();

        // The timers are cancelled first, so the status timer cannot re-post the notification
        // after cancelAll.
        if (driverRequestsUpdateTimer != null) {
            driverRequestsUpdateTimer.cancel();
        }
        if (hubStatusUpdateTimer != null) {
            hubStatusUpdateTimer.cancel();
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This also removes the foreground notification posted under NOTIFICATION_ID.
        mNotificationManager.cancelAll();

        taximeterHolder.stop(this);
        DatabaseHelper.getInstance(this).close();
        super.onDestroy();
    }

    private void removeLocationUpdates() {
        if (locationListenerHolder != null) {
            locationListenerHolder.removeAllUpdates(this, locationManager);
        }
    }

    private void startDriverLocationUpdates() {
        if (locationListenerHolder != null) {
            locationListenerHolder.registerLocationUpdateListener(new DriverLocationUpdateListener());
        }
    }

    private void startQueryingDriverRequests() {
        TimerTask taskToRun = new TimerTask() {
            @Override
            public void run() {
                getDriverTakenRequests();
            }
        };
        driverRequestsUpdateTimer = new Timer("driver requests update timer");
        // The first run is immediate, then one runs every 70000 ms (70 s) on the timer's own
        // thread. Fixed-rate scheduling catches up if a run is delayed.
        driverRequestsUpdateTimer.scheduleAtFixedRate(taskToRun, 0, 70000);
    }

    private void startQueryingHubStatuses() {
        TimerTask taskToRun = new TimerTask() {
            @Override
            public void run() {
                updateStatusIcon(HubConnectionHolder.areAllHubsConnected());
            }
        };
        hubStatusUpdateTimer = new Timer("hub status update timer");
        // The first check is immediate, then one runs every 5000 ms, so the icon follows the hubs'
        // connection state within about 5 s even when no state callback fires.
        hubStatusUpdateTimer.scheduleAtFixedRate(taskToRun, 0, 5000);
    }

    private void getDriverTakenRequests() {
        // The listener supplies the API path and the context, and passes the result to
        // assignNonStreetRequests. Because this poll and the hub push can deliver the same
        // request, assignRequest has to tolerate repeats.
        new RequestService().getTakenClientRequests(this, new ResponseListener<List<ClientRequest>>() {
            @Override
            public void onResponse(List<ClientRequest> response) {
                assignNonStreetRequests(response);
            }

            @Override
            protected String getRequestPath() {
                return ApiService.DRIVER_TAKEN_TRANSACTIONS.getPath();
            }

            @Override
            protected Context getContext() {
                return BackgroundService.this;
            }
        });
    }

    private void assignNonStreetRequests(List<ClientRequest> requests) {
        // A null response is ignored.
        if (requests != null) {
            for (ClientRequest request : requests) {
                // type 2 is a street request
                if (request.getType() != RequestType.ON_STREET) {
                    assignRequest(request);
                }
            }
        }
    }

    /**
     * Shared by the poll and the hub push, so repeats must be harmless. A preliminary request
     * already in the session raises no new alert, and an active request matching the selected one
     * is skipped. For example, if request 42 is selected and the 70 s poll returns it again, the
     * else-if condition is false and no activity starts.
     */
    private void assignRequest(ClientRequest request) {
        if (request != null) {
            if (request.isPreliminary()) {
                // assign() runs even for requests already taken. Only the session add and the
                // sound depend on isRequestTaken.
                request.assign();
                if (!session.isRequestTaken(request.BookingTransactionId)) {
                    session.addTakenRequest(request, this);
                    RequestNotificationUtil.vibrateAndPlaySound(this, getNotificationBuilder(), R.raw.sweet_sms);
                }
            } else if (session.getSelectedRequest() == null || session.getSelectedRequest().BookingTransactionId != request.BookingTransactionId) {
                session.setSelectedRequest(request, this);
                Intent intent = new Intent(getBaseContext(), TaxiArrivedActivity.class);
                intent.putExtra("playNotification", true);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
                // context such as this service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(intent);
            }
        }
    }

    /**
     * Static entry points that let components receive booking-transaction changes through the
     * shared broadcaster without holding the service instance.
     */
    public static void addRequestChangedListener(BaseHubListener<ClientRequest> listener) {
        REQUEST_CHANGED_HUB_BROADCASTER.addListener(listener);
    }

    public static void removeRequestChangedListener(BaseHubListener<ClientRequest> listener) {
        REQUEST_CHANGED_HUB_BROADCASTER.removeListener(listener);
    }

    /**
     * An inner class, so pushes go straight to this service's assignRequest and its session.
     */
    private class RequestAssignedToDriverHubListener extends BaseHubListener<ClientRequest> {

        public RequestAssignedToDriverHubListener(Class<ClientRequest> clazz) {
            super(Hub.REQUEST_ASSIGNED_TO_DRIVER, clazz);
        }

        @Override
        public void onMessage(ClientRequest value) {
            assignRequest(value);
        }

        @Override
        public void onConnectionReopened() {
            // Polls the taken requests at once instead of waiting up to 70 s for the next timer
            // tick.
            getDriverTakenRequests();
        }

    }

    /**
     * Null until the first onStartCommand runs initLocationManager.
     */
    public LocationManager getLocationManager() {
        return locationManager;
    }

    public TaximeterHolder getTaximeterHolder() {
        return taximeterHolder;
    }

    /**
     * Throttles location uploads. Only fixes from the gps provider count. The first is always
     * sent, and later ones only when they are at least 20 m from the last sent fix and at least
     * 15000 ms have passed. For example, 30 m after 10 s is dropped, 30 m after 16 s is sent, and
     * 5 m after a minute is dropped, so a stationary driver is not re-sent.
     */
    private class DriverLocationUpdateListener implements LocationUpdateListener {

        private final DriverLocationService driverLocationService = new DriverLocationService();
        private Location lastSubmittedLocation;
        private long lastSubmissionTime;
        private static final int MIN_DISTANCE_DIFF = 20;
        private static final int MIN_TIME_DIFF = 15000;

        @Override
        public void onLocationUpdated(Location location) {
            if ("gps".equals(location.getProvider())) {
                boolean shouldSubmit;
                if (lastSubmittedLocation == null) {
                    shouldSubmit = true;
                } else {
                    float distanceDiff = lastSubmittedLocation.distanceTo(location);
                    // Time is measured on the wall clock at submission, not from the fix's own
                    // timestamp.
                    long timeDiff = System.currentTimeMillis() - lastSubmissionTime;
                    shouldSubmit = distanceDiff >= MIN_DISTANCE_DIFF && timeDiff >= MIN_TIME_DIFF;
                }
                if (shouldSubmit) {
                    driverLocationService.updateLocation(location, session.getUserId(), BackgroundService.this);
                    lastSubmittedLocation = location;
                    lastSubmissionTime = System.currentTimeMillis();
                }
            }
        }

    }

    /**
     * Null before the first onStartCommand.
     */
    public LocationListenerHolder getLocationListenerHolder() {
        return locationListenerHolder;
    }

    /**
     * Returned from onBind so that a client in the same process can call getService and use this
     * instance directly.
     */
    public class BackgroundServiceBinder extends Binder {

        public BackgroundService getService() {
            return BackgroundService.this;
        }

    }

}
