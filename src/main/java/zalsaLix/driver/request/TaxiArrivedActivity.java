/*
 * Shows the driver's arrival screen for the current request: the addresses, the comment, the
 * distance, the price, the pickup time, the path to the client and, if a client location is known,
 * its marker. Pressing the arrival button either goes straight to the pickup screen or sends a PUT
 * to the DriverArrived endpoint. The reply comes back through onApiRequestActionComplete, which
 * re-enables the button and redirects on success. An optional intent flag plays a notification
 * sound three seconds after creation.
 */
package zalsaLix.driver.request;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.text.SimpleDateFormat;

import zalsaLix.ApiRequest.Objects.TaxiArrivedRequest;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.util.ConnectionHelper;
import zalsaLix.driverbooker.util.RequestNotificationUtil;

public class TaxiArrivedActivity extends BaseMapActivity implements WebServiceListener<DummyResponse>
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addAddresses();
        setCommentText();
        
        ((TextView)findViewById(R.id.distance_km)).setText(getFormattedDistance());
        ((TextView)findViewById(R.id.price_eur)).setText(getFormattedPrice());

        // HH gives 24-hour time, so a pickup at 2:05 PM shows as "14:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        ((TextView)findViewById(R.id.textView4)).setText(sdf.format(currentRequest.PickupTime));

        drawPathToClient();
        
        if (clientLocation != null) {
            super.showClientMarker();
        }
        
        findViewById(R.id.btnTaxiArrived).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                // When arrival is already recorded, no second PUT is sent and the button only
                // moves on.
                if (currentRequest.getStatus() == RequestStatus.TaxiArrived) {
                    redirectToNextActivity();
                } else {
                    sendTaxiArrivedRequest();
                }
            }
        });

        // The extra defaults to false, so an intent without it plays no sound.
        boolean playNotification = getIntent().getBooleanExtra("playNotification", false);
        if (playNotification) {
            // The Handler is created on the main thread in onCreate, so the Runnable runs there.
            // backgroundService is read after the 3000 ms delay, not at creation.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RequestNotificationUtil.vibrateAndPlaySound(TaxiArrivedActivity.this,
                            backgroundService.getNotificationBuilder(),
                            R.raw.sweet_sms);
                }
            }, 3000);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_taxi_arrived;
    }

    private void sendTaxiArrivedRequest() {
        if (ConnectionHelper.isNetworkConnected(this)) {
            progress.show();
            // The button stays disabled while the call is in flight, so repeated taps send no
            // duplicate PUTs. onApiRequestActionComplete enables it again, whether the call
            // succeeded or failed.
            findViewById(R.id.btnTaxiArrived).setEnabled(false);

            // The booking id comes from the session's selected request, not from currentRequest.
            TaxiArrivedRequest taxiArrivedRequest = new TaxiArrivedRequest(
                    session.getToken(),
                    session.getSelectedRequest().BookingTransactionId,
                    session.getUserId());

            WebServiceClient<TaxiArrivedRequest, DummyResponse> httpclient = new WebServiceClient<TaxiArrivedRequest, DummyResponse>(this, taxiArrivedRequest, HttpCallVerb.PUT, DummyResponse.class);
            // No separator is added between the base URL and "DriverArrived", so the ApiUrl string
            // has to supply one.
            httpclient.execute(getResources().getString(R.string.ApiUrl) + "DriverArrived");
        } else {
            showError(getString(R.string.msg_no_internet));
        }
    }

    @Override
    public void onApiRequestActionComplete(ApiResponse<DummyResponse> response) {
        progress.hide();
        findViewById(R.id.btnTaxiArrived).setEnabled(true);
        if(!response.isSuccessful()) {
            showError(ErrorHandlingUtil.localize(response.getError(), this));
            // A failed call always shows the localized error. The request is reloaded for a status
            // check only when shouldValidateRequestStatus allows it.
            if (shouldValidateRequestStatus(response)) {
                reloadRequestAndValidateStatus();
            }
        } else {
            redirectToNextActivity();
        }
    }

	@Override
	protected boolean shouldRedirectToNextActivity() {
		return currentRequest.getStatus() == RequestStatus.TaxiArrived;
	}

	@Override
	protected void redirectToNextActivity() {
		// Finishing first takes this screen off the back stack, so Back from the pickup screen
		// does not return here.
		finish();
        final Intent intent = new Intent(this, ClientPickupActivity.class);
        startActivity(intent);
	}

	@Override
	protected boolean canReturn() {
		// Going back is allowed only for a preliminary request.
		return currentRequest.isPreliminary();
	}

    @Override
    protected boolean isDestinationMarkerVisible() {
        return false;
    }
}
