/*
 * Runs the pickup step of a taken request: it shows the booking details, route and client marker,
 * and its button reports the pickup with a PUT to DriverPickupClient. If the request is already
 * ClientPickedUp, the call is skipped. After a successful call, or for a request already picked
 * up, the activity finishes and opens ClientDropoffActivity. The did-not-appear button is always
 * wired here, whatever the booking flow.
 */
package zalsaLix.driver.request;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.text.SimpleDateFormat;

import zalsaLix.ApiRequest.Objects.PickupClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.util.ConnectionHelper;

public class ClientPickupActivity extends BaseMapActivity implements WebServiceListener<DummyResponse>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addAddresses();
        setCommentText();

        TextView lblDistance = (TextView) findViewById(R.id.distance_km);
        lblDistance.setText(getFormattedDistance());

        TextView lblPrice = (TextView) findViewById(R.id.price_eur);
        lblPrice.setText(getFormattedPrice());

        TextView lblTime = (TextView) findViewById(R.id.textView4);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // "HH:mm" is a 24-hour clock, so a 14:05 pickup shows as "14:05".
        lblTime.setText(sdf.format(currentRequest.PickupTime));

        drawPathToDestination();
        super.showClientMarker();


        findViewById(R.id.btnPickupClient).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideError();
                // A request already in ClientPickedUp goes straight to the drop-off screen, so
                // repeated clicks send no second call.
                if (currentRequest.getStatus() == RequestStatus.ClientPickedUp)
                {
                    redirectToNextActivity();
                }
                else
                {
                    sendClientPickedUpRequest();
                }
            }
        });

        findViewById(R.id.btnClientDidNotAppear).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideError();
                clientDidNotAppear();
            }
        });
    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.activity_client_pickup;
    }

    private void sendClientPickedUpRequest()
    {
        if (ConnectionHelper.isNetworkConnected(this))
        {
            progress.show();
            // Disabled while the call is pending to block a second submit; the result handler
            // enables it again on success and on failure.
            findViewById(R.id.btnPickupClient).setEnabled(false);

            // The booking id comes from the session's selected request, with the session's token
            // and user id.
            PickupClientRequest request = new PickupClientRequest(
                    session.getToken(),
                    session.getSelectedRequest().BookingTransactionId,
                    session.getUserId());

            WebServiceClient<PickupClientRequest, DummyResponse> httpclient = new WebServiceClient<>(
                    this, request, HttpCallVerb.PUT, DummyResponse.class);

            httpclient.execute(new String[]{getResources().getString(R.string.ApiUrl) + "DriverPickupClient"});
        }
        else
        {
            showError(getString(R.string.msg_no_internet));
        }
    }

    @Override
    public void onApiRequestActionComplete(ApiResponse<DummyResponse> response)
    {
        progress.hide();
        findViewById(R.id.btnPickupClient).setEnabled(true);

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
        return currentRequest.getStatus() == RequestStatus.ClientPickedUp;
    }

    @Override
    protected void redirectToNextActivity()
    {
        // finish only marks this screen to close, so the drop-off activity still starts and pickup
        // is not left behind it on the back stack.
        finish();
        Intent intent = new Intent(this, ClientDropoffActivity.class);
        startActivity(intent);
    }
}
