/*
 * Runs the drop-off step of a taken request, with a live taximeter beside the booking details and
 * route. The taximeter comes from the bound background service's holder in onServiceConnected, so
 * it stays null until then; the once-a-second screen timer and the wait button are set up at that
 * point. Location updates feed the taximeter, and the drop-off button sends a PUT to
 * DriverDropOffClient carrying its price, distance, waiting time and a reverse-geocoded address.
 * On success the taximeter and the taken request are removed and the activity finishes without
 * opening another screen.
 */
package zalsaLix.driver.request;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.maps.model.LatLng;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import zalsaLix.ApiRequest.Objects.DropOffClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driver.geocoder.GoogleGeocoder;
import zalsaLix.driver.taximeter.Taximeter;
import zalsaLix.driver.taximeter.TaximeterMode;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.util.ConnectionHelper;
import zalsaLix.driverbooker.util.TimeUtil;

public class ClientDropoffActivity extends BaseMapActivity implements WebServiceListener<DummyResponse>
{
    /**
     * Null from creation until onServiceConnected assigns it, so the location callback, the timer
     * task and the drop-off request each check it before use.
     */
    private Taximeter taximeter;
    /**
     * Created only in onServiceConnected and cancelled in onDestroy; it stays null if the service
     * never connects.
     */
    private java.util.Timer taximeterUpdateTimer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initLabels();
        addAddresses();
        setCommentText();
        initMap();
        initDropOffClientButton();
        initClientDidNotAppearButton();
    }

    private void initLabels()
    {
        TextView lblDistance = (TextView) findViewById(R.id.distance_km);
        lblDistance.setText(getFormattedDistance());

        TextView lblPrice = (TextView) findViewById(R.id.price_eur);
        lblPrice.setText(getFormattedPrice());

        TextView lblTime = (TextView) findViewById(R.id.textView4);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // "HH:mm" is a 24-hour clock, so a 14:05 pickup shows as "14:05".
        lblTime.setText(sdf.format(currentRequest.PickupTime));
    }

    private void initMap()
    {
        drawPathToDestination();
        // Only the simplified booking flow shows the client marker on this screen.
        if (session.isSimplifiedBookingFlow())
        {
            super.showClientMarker();
        }
    }

    private void initDropOffClientButton()
    {
        Button btnDropoffClient = (Button) findViewById(R.id.btnDropoffClient);

        btnDropoffClient.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideError();
                // A request already marked ClientDroppedOff skips the network call and goes
                // straight to cleanup and finish, so a repeated click does not send a second
                // drop-off.
                if (currentRequest.getStatus() == RequestStatus.ClientDroppedOff)
                {
                    redirectToNextActivity();
                }
                else
                {
                    sendDropOffClientRequest();
                }
            }
        });
    }

    private void initClientDidNotAppearButton()
    {
        // Outside the simplified flow the button is taken out of the layout, so there is no view
        // to attach a listener to and the method returns early.
        if (!session.isSimplifiedBookingFlow())
        {
            ViewManager manager = (ViewManager) findViewById(R.id.btnClientDidNotAppear).getParent();
            manager.removeView(findViewById(R.id.btnClientDidNotAppear));
            return;
        }
        Button btnClientDidNotAppear = (Button) findViewById(R.id.btnClientDidNotAppear);
        btnClientDidNotAppear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideError();
                clientDidNotAppear();
            }
        });
    }

    private void initWaitClientButton()
    {
        // When waiting is free, both the wait button and the await-time view are removed;
        // updateAwaitTimeView then finds no view and skips its update.
        if (taximeter.getClientAwaitMinutePrice() == 0)
        {
            ViewManager manager = (ViewManager) findViewById(R.id.btnWaitClient).getParent();
            manager.removeView(findViewById(R.id.btnWaitClient));

            ViewManager manager1 = (ViewManager) findViewById(R.id.clientAwaitTime).getParent();
            manager1.removeView(findViewById(R.id.clientAwaitTime));
        }
        else
        {
            Button btnWaitClient = (Button) findViewById(R.id.btnWaitClient);
            btnWaitClient.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // toggleAwaitClient returns the new state, and the label offers the opposite
                    // action: "stop waiting" while waiting, "wait" otherwise.
                    boolean waiting = taximeter.toggleAwaitClient();
                    if (waiting)
                    {
                        btnWaitClient.setText(R.string.btn_stop_waiting);
                    }
                    else
                    {
                        btnWaitClient.setText(R.string.btn_wait);
                    }
                }
            });
        }
    }

    private void initTaximeterUpdateTimer()
    {
        // java.util.Timer runs its tasks on its own background thread, so any view change has to
        // go through runOnUiThread.
        taximeterUpdateTimer = new java.util.Timer();

        TimerTask updateScreenTimerTack = new TimerTask()
        {
            private final DecimalFormat priceFormat;
            private final DecimalFormat distanceFormat;

            {
                // Built once per task rather than on every tick; "#0.00" turns 7 into "7.00", and
                // "#0.0" turns 3.14159 km into "3.1".
                priceFormat = new DecimalFormat("#0.00");
                distanceFormat = new DecimalFormat("#0.0");
            }

            @Override
            public void run()
            {
                if (taximeter != null)
                {
                    updateTaximeterView();
                }
            }

            private void updateTaximeterView()
            {
                // Views may only be touched on the UI thread, while this method is called from the
                // timer thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TaximeterMode mode = taximeter.getMode();

                        ((TextView) findViewById(R.id.taximeterDistance)).setText(distanceFormat.format(taximeter.getDistanceKm()) + " " + getString(R.string.km_short));
                        ((TextView) findViewById(R.id.taximeterPrice)).setText(priceFormat.format(taximeter.calculatePrice()));
                        ((TextView) findViewById(R.id.speedometer)).setText(taximeter.getCurrentSpeed() + " " + getString(R.string.km_h));
                        ((TextView) findViewById(R.id.lowSpeedTime)).setText(TimeUtil.formatSeconds(taximeter.getLowSpeedSeconds()));

                        updateAwaitTimeView();

                        ((TextView) findViewById(R.id.mode)).setText(mode.name());
                    }

                    private void updateAwaitTimeView()
                    {
                        // The view is removed when waiting is not charged
                        TextView view = ((TextView) findViewById(R.id.clientAwaitTime));
                        if (view != null)
                        {
                            String text = "Await: " + TimeUtil.formatSeconds(taximeter.getClientAwaitSeconds()) +
                                    " (" + TimeUtil.formatSeconds(taximeter.getRemainingFreeSeconds()) + " left)";

                            view.setText(text);
                        }
                    }
                });
            }
        };

        // No initial delay, then a run every 1000 ms; at a fixed rate, delayed runs are executed
        // in quick succession to catch up.
        taximeterUpdateTimer.scheduleAtFixedRate(updateScreenTimerTack, 0, 1000);
    }

    @Override
    protected void onLocationUpdated(Location location)
    {
        super.onLocationUpdated(location);
        // Fixes that arrive before the service connects are not recorded by any taximeter.
        if (taximeter != null)
        {
            taximeter.update(location);
        }
    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.activity_client_dropoff;
    }

    private void sendDropOffClientRequest()
    {
        if (ConnectionHelper.isNetworkConnected(this))
        {
            progress.show();
            // Disabled to block a second submit while the call is pending;
            // onApiRequestActionComplete enables it again whatever the outcome.
            findViewById(R.id.btnDropoffClient).setEnabled(false);

            DropOffClientRequest request = getDropOffClientRequest(taximeter);

            WebServiceClient<DropOffClientRequest, DummyResponse> httpclient = new WebServiceClient<DropOffClientRequest, DummyResponse>(
                    this, request, HttpCallVerb.PUT, DummyResponse.class);

            httpclient.execute(new String[]{getResources().getString(R.string.ApiUrl) + "DriverDropOffClient"});
        }
        else
        {
            showError(getString(R.string.msg_no_internet));
        }
    }

    @NonNull
    private DropOffClientRequest getDropOffClientRequest(Taximeter taximeter)
    {
        // The booking id comes from the session's selected request, not from currentRequest.
        int bookingTransactionId = session.getSelectedRequest().BookingTransactionId;

        DropOffClientRequest request = new DropOffClientRequest(session.getToken(),
                bookingTransactionId, session.getUserId());

        // Without a taximeter the request carries only the token, booking id and user id, with no
        // price, distance, waiting time or address.
        if (taximeter != null)
        {
            request.setPrice(taximeter.calculatePrice());
            // Sends the raw getDistance value, not the kilometre figure shown on screen.
            request.setDistance((double) taximeter.getDistance());
            request.setWaitingTimeInSeconds(taximeter.getClientAwaitSeconds());
            // Runs synchronously inside the click handler, before the HTTP call is started.
            String address = reverseGeocodeAddress();
            request.setAddress(address);
        }
        return request;
    }

    private String reverseGeocodeAddress()
    {
        Location location = getLastKnownLocation();
        // With no known location the address is sent as null.
        if (location == null)
        {
            return null;
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        GoogleGeocoder geocoder = new GoogleGeocoder();
        return geocoder.reverseGeocode(latLng, this);
    }

    @Override
    public void onApiRequestActionComplete(ApiResponse<DummyResponse> response)
    {
        progress.hide();
        findViewById(R.id.btnDropoffClient).setEnabled(true);

        if (!response.isSuccessful())
        {
            showError(ErrorHandlingUtil.localize(response.getError(), this));
            // After a failure the request is reloaded only for the error cases
            // shouldValidateRequestStatus selects.
            if (shouldValidateRequestStatus(response))
            {
                reloadRequestAndValidateStatus();
            }
        }
        else
        {
            redirectToNextActivity();
        }
    }

    @Override
    protected boolean shouldRedirectToNextActivity()
    {
        return currentRequest.getStatus() == RequestStatus.ClientDroppedOff;
    }

    @Override
    protected void redirectToNextActivity()
    {
        // The taximeter is removed from the service's holder only while the service is bound.
        if (serviceBound)
        {
            backgroundService.getTaximeterHolder().removeTaximeter(currentRequest.BookingTransactionId, this);
        }

        // Drop-off ends the request's flow here: it is removed from the session's taken requests
        // and no next activity is started.
        session.removeTakenRequest(session.getSelectedRequest().BookingTransactionId, this);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling stops further ticks; the guard covers the case where the service never
        // connected.
        if (taximeterUpdateTimer != null)
        {
            taximeterUpdateTimer.cancel();
        }
    }

    @Override
    protected void onServiceConnected(BackgroundService backgroundService)
    {
        // Looked up by booking id and company rate, so the taximeter lives in the service's holder
        // rather than in this activity. The timer and the wait button are set up only after this
        // line because both read the taximeter.
        taximeter = backgroundService.getTaximeterHolder().getTaximeter(currentRequest.BookingTransactionId, currentRequest.getCompanyRate(), this);
        initTaximeterUpdateTimer();
        initWaitClientButton();
    }
}
