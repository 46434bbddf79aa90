/*
 * Previews a selected request and lets the driver take it. Urgent types (URGENT, CLIENT_URGENT)
 * first ask for an arrival estimate, then send a PUT to DriverTakeOperatorRequest with this
 * activity as the listener. Any other type is taken through OperartorRequestHelper, whose
 * TakePreliminaryRequestListener marks the request taken, stores it in the session and drops it
 * from the preliminary list. Redirecting always finishes this screen; only non-preliminary
 * requests send the acceptance SMS and open the next step.
 */
package zalsaLix.driver.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.TakeOperatorRequest;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.api.request.OperartorRequestHelper;
import zalsaLix.driverbooker.api.request.PreliminaryRequestListService;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.model.RequestType;
import zalsaLix.driverbooker.util.ConnectionHelper;
import zalsaLix.driverbooker.util.SmsUtil;

public class SelectedRequestActivity extends BaseMapActivity implements WebServiceListener<DummyResponse>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView lblDistance = (TextView) findViewById(R.id.distance_km);
        TextView lblPrice = (TextView) findViewById(R.id.price_eur);
        TextView lblTime = (TextView) findViewById(R.id.textView4);
        Button btnAcceptRequest = (Button) findViewById(R.id.btnAcceptRequest);

        drawPathToClient();
        showClientMarker();

        lblDistance.setText(getFormattedDistance());
        lblPrice.setText(getFormattedPrice());

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        lblTime.setText(sdf.format(currentRequest.PickupTime));

        addAddresses();
        setCommentText();

        btnAcceptRequest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideError();
                // If this same driver already holds the request, no second take call is sent; it
                // only redirects.
                if (currentRequest.getStatus() == RequestStatus.RequestIsTakenByDriver &&
                        currentRequest.Driver.getUserId() == session.getUserId())
                {
                    redirectToNextActivity();
                }
                else
                {
                    acceptRequest();
                }
            }
        });
    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.activity_selected_request;
    }

    private void acceptRequest()
    {
        // Only the two urgent types need an arrival estimate; every other type goes down the
        // preliminary path.
        if (currentRequest.Type == RequestType.URGENT || currentRequest.Type == RequestType.CLIENT_URGENT)
        {
            showEstimatedArrivalTimeSelect();
        }
        else
        {
            acceptPreliminaryRequest();
        }
    }

    private void showEstimatedArrivalTimeSelect()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.arrival_time_select_dialog_title));
        // The picked row index is turned into minutes; a setItems dialog closes itself once an
        // item is picked.
        builder.setItems(getEstimatedArrivalTimeOptions(), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                int estimatedArrivalInMinutes = getEstimatedArrivalInMinutes(item);
                acceptUrgentRequest(estimatedArrivalInMinutes);
            }
        });

        builder.show();
    }

    private String[] getEstimatedArrivalTimeOptions()
    {
        // The order must match the switch in getEstimatedArrivalInMinutes, where index 0 maps to 3
        // minutes and index 4 to 15.
        return new String[]{
                getString(R.string.arrival_time_3_min),
                getString(R.string.arrival_time_5_min),
                getString(R.string.arrival_time_8_min),
                getString(R.string.arrival_time_10_min),
                getString(R.string.arrival_time_15_min)
        };
    }

    private int getEstimatedArrivalInMinutes(int idx)
    {
        int estimatedArrivalInMinutes;
        // Maps a row index to minutes, for example 2 to 8; any index outside 0 to 4 yields 0.
        switch (idx)
        {
            case 0:
                estimatedArrivalInMinutes = 3;
                break;

            case 1:
                estimatedArrivalInMinutes = 5;
                break;

            case 2:
                estimatedArrivalInMinutes = 8;
                break;

            case 3:
                estimatedArrivalInMinutes = 10;
                break;

            case 4:
                estimatedArrivalInMinutes = 15;
                break;

            default:
                estimatedArrivalInMinutes = 0;
                break;
        }
        return estimatedArrivalInMinutes;
    }

    private void acceptPreliminaryRequest()
    {
        if (ConnectionHelper.isNetworkConnected(this))
        {
            progress.show();
            // The result goes to TakePreliminaryRequestListener, not to this activity's
            // onApiRequestActionComplete, and the accept button stays enabled during the call.
            OperartorRequestHelper.takeOperatorPreliminaryRequest(getString(R.string.ApiUrl),
                    session.getSelectedRequest().BookingTransactionId, new TakePreliminaryRequestListener(), session);
        }
        else
        {
            showError(getString(R.string.msg_no_internet));
        }
    }

    private void acceptUrgentRequest(int arrivalInMinutes)
    {
        if (ConnectionHelper.isNetworkConnected(this))
        {
            progress.show();
            // Disabled while the take call is pending; the result handler enables it again.
            findViewById(R.id.btnAcceptRequest).setEnabled(false);

            TakeOperatorRequest request = new TakeOperatorRequest(session.getToken(),
                    session.getSelectedRequest().BookingTransactionId, session.getUserId(), arrivalInMinutes);

            WebServiceClient<TakeOperatorRequest, DummyResponse> httpclient = new WebServiceClient<>(
                    this, request, HttpCallVerb.PUT, DummyResponse.class);

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, arrivalInMinutes);
            // Worked out on the device clock before the call is sent: at 10:00 with 8 minutes this
            // gives 10:08.
            currentRequest.DriverEstimatedArrivalTime = cal.getTime();
            httpclient.execute(new String[]{getResources().getString(R.string.ApiUrl) + "DriverTakeOperatorRequest"});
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
        findViewById(R.id.btnAcceptRequest).setEnabled(true);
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
        // The same test the accept button uses: taken, and taken by this driver.
        return currentRequest.getStatus() == RequestStatus.RequestIsTakenByDriver &&
                currentRequest.Driver.getUserId() == session.getUserId();
    }

    @Override
    protected void redirectToNextActivity()
    {
        // The screen closes in every case; for a preliminary request nothing else follows.
        finish();
        if (!currentRequest.isPreliminary())
        {
            // Urgent requests only, on every redirect, including a repeat click on a request this
            // driver already holds.
            SmsUtil.requestAccepted(currentRequest, session.getDriverInfo(), this);

            Intent intent;
            // The simplified flow skips the arrival step and goes straight to drop-off.
            if (session.isSimplifiedBookingFlow())
            {
                intent = new Intent(this, ClientDropoffActivity.class);
            }
            else
            {
                intent = new Intent(this, TaxiArrivedActivity.class);
            }
            startActivity(intent);
        }
    }

    /**
     * Preview settings: going back is allowed, the destination marker is hidden, the
     * request-changed listener is off, and the request is treated as a preview.
     */
    @Override
    protected boolean canReturn()
    {
        return true;
    }

    @Override
    protected boolean isDestinationMarkerVisible()
    {
        return false;
    }

    @Override
    protected boolean isRequestChangedListenerEnabled()
    {
        return false;
    }

    @Override
    protected boolean isRequestPreview()
    {
        return true;
    }

    /**
     * Handles the result of the preliminary take call, which has its own listener so it is kept
     * apart from the urgent path's handler.
     */
    private class TakePreliminaryRequestListener implements WebServiceListener<DummyResponse>
    {
        @Override
        public void onApiRequestActionComplete(ApiResponse<DummyResponse> response)
        {
            progress.hide();
            findViewById(R.id.btnAcceptRequest).setEnabled(true);
            if (response.isSuccessful())
            {
                // On success the request is marked taken, added to the session's taken requests,
                // and removed from the preliminary list held by the singleton service.
                currentRequest.take();
                session.addTakenRequest(currentRequest, SelectedRequestActivity.this);

                List<ClientRequest> prelimRequests = SingletonServiceFactory.getService(
                        PreliminaryRequestListService.class, session).getRequests();
                // Removal from the list goes through ClientRequest's equals against
                // currentRequest.
                prelimRequests.remove(currentRequest);


                // Whether a next screen opens depends on isPreliminary() after take() has run.
                redirectToNextActivity();
            }
            else
            {
                showError(ErrorHandlingUtil.localize(response.getError(), SelectedRequestActivity.this));
                if (shouldValidateRequestStatus(response))
                {
                    // After a failure the request is reloaded only for the error cases
                    // shouldValidateRequestStatus selects.
                    reloadRequestAndValidateStatus();
                }
            }
        }
    }
}
