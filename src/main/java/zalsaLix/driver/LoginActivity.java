/*
 * Login screen that checks the entered credentials with the server and then rebuilds the driver's
 * session and screen stack. attemptLogin checks the form, and login encrypts the password with RSA
 * and starts DriverValidationService with this activity as listener. The server's answer arrives
 * in handleDriverValidationEvent. On success it saves the username, sets up the Session, logs in
 * to the API, clears zone membership and starts BackgroundService. It then calls
 * redirectToNextActivity, which stacks MainActivity and, if a taken request is still active, the
 * screen matching that request's status. GPS is checked again on every resume.
 */
package zalsaLix.driver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import ee.zalsalix.core.Encryption.RsaEncryptor;

import java.util.EventObject;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.request.ClientDropoffActivity;
import zalsaLix.driver.request.ClientPickupActivity;
import zalsaLix.driver.request.TaxiArrivedActivity;
import zalsaLix.driverbooker.ApiHelpers.DriverValidationEvent;
import zalsaLix.driverbooker.ApiHelpers.DriverValidationListener;
import zalsaLix.driverbooker.ApiHelpers.DriverValidationService;
import zalsaLix.driverbooker.ApiHelpers.EmptyWebserviceListener;
import zalsaLix.driverbooker.api.zone.ZoneApiHelper;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.login.LoginService;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.model.RequestType;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;
import zalsaLix.driverbooker.util.ConnectionHelper;

public class LoginActivity extends ActionBarActivity implements DriverValidationListener {
    /**
     * Created anew for each login attempt and unregistered in the callback, so each attempt
     * reaches this activity once.
     */
    private DriverValidationService driverValidationService;

    // Values for email and password at the time of the login attempt.
    private String username;
    private String password;

    // UI references.
    private EditText txtEmail;
    private EditText txtPassword;
    private TextView lblError;

    /**
     * Login form and progress view are cross-faded by showProgress; only one ends up visible.
     */
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Pre-condition
        if (!isTaskRoot()) {
            finish();
        }
        // Set up the login form.
        else {
            setContentView(R.layout.activity_login);
            getSupportActionBar().hide();

            txtEmail = (EditText) findViewById(R.id.email);
            txtPassword = (EditText) findViewById(R.id.password);
            txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Pressing the keyboard's login action or Enter in the password field submits
                    // the same way as the button.
                    if (id == R.id.login || id == EditorInfo.IME_NULL) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });

            // Prefills the fields from default preferences; a successful login later stores the
            // username and deletes any stored password, so normally only the username is restored.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String savedUserName = settings.getString("username", null);
            String savedPassword = settings.getString("password", null);

            txtEmail.setText(savedUserName);
            txtPassword.setText(savedPassword);

            lblError = (TextView) findViewById(R.id.errorMsg);
            lblError.setText("");
            Button loginButton = (Button) findViewById(R.id.sign_in_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            mLoginFormView = findViewById(R.id.login_form);
            mLoginStatusView = findViewById(R.id.login_status);
            mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        }
    }

    /**
     * Returns the first request that counts as in progress, or null for a null or empty list.
     * On-street, urgent and client-urgent requests match whatever their status; preliminary ones
     * match only when the taxi has arrived or the client is picked up. For example, a preliminary
     * request still in RequestIsTakenByDriver is skipped and the loop moves on.
     */
    private ClientRequest findActiveRequest(List<ClientRequest> requests) {
        if (requests == null)
            return null;

        for (ClientRequest request : requests) {
            boolean activeFromStreetRequest = request.Type == RequestType.ON_STREET;
            boolean activeUrgentRequest = request.Type == RequestType.URGENT || request.Type == RequestType.CLIENT_URGENT;
            boolean activePreliminary = request.isPreliminary() && (request.Status == RequestStatus.TaxiArrived || request.Status == RequestStatus.ClientPickedUp);

            if (activeFromStreetRequest || activeUrgentRequest || activePreliminary)
                return request;
        }

        return null;
    }

    private void redirectToNextActivity(Session session) {
        // MainActivity is started first, so any request screen started below sits on top of it and
        // returns to it.
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);

        ClientRequest activeRequest = findActiveRequest(session.getTakenRequests());
        if (activeRequest != null) {
            // The selected request is stored in the session before the matching screen starts.
            session.setSelectedRequest(activeRequest, this);

            Intent intent;
            // The simplified booking flow skips the arrival and pickup screens and goes straight
            // to dropoff for taken or cancellation-requested requests. A street pickup opens the
            // busy map with the booking id it reads. Any status not listed throws, and that
            // exception propagates out of the login callback.
            switch (activeRequest.Status) {
                case RequestStatus.RequestIsTakenByDriver:
                    if (session.isSimplifiedBookingFlow()) {
                        intent = new Intent(this, ClientDropoffActivity.class);
                    } else {
                        intent = new Intent(this, TaxiArrivedActivity.class);
                    }
                    break;

                case RequestStatus.ClientPickedUp:
                    intent = new Intent(this, ClientDropoffActivity.class);
                    break;

                case RequestStatus.ClientDroppedOff:
                    // Starts a second MainActivity on top of the one started above.
                    intent = new Intent(this, MainActivity.class);
                    break;

                case RequestStatus.TaxiArrived:
                    intent = new Intent(this, ClientPickupActivity.class);
                    break;

                case RequestStatus.CancellationRequested:
                    if (session.isSimplifiedBookingFlow()) {
                        intent = new Intent(this, ClientDropoffActivity.class);
                    } else {
                        intent = new Intent(this, ClientPickupActivity.class);
                    }
                    break;

                case RequestStatus.ClientPickedUpOutsideWithoutRequests:
                    intent = new Intent(this, DriverBusyMapActivity.class);
                    intent.putExtra("bookingTransactionId", activeRequest.BookingTransactionId);
                    break;

                case RequestStatus.RequestIsAssignedToDriver:
                    intent = new Intent(this, TaxiArrivedActivity.class);
                    break;

                default:
                    throw new RuntimeException("Undefined driver status: " + activeRequest.Status);
            }

            startActivity(intent);
        }
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Stops before any form checks when Google Play services are missing or outdated, and
        // shows the platform's resolution dialog with request code 1.
        int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            final int errorRequestCode = 1;
            GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, errorRequestCode).show();
            return;
        }

        // Reset errors.
        lblError.setText(null);
        txtEmail.setError(null);
        txtPassword.setError(null);

        // Store values at the time of the login attempt.
        username = txtEmail.getText().toString();
        password = txtPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            txtPassword.setError(getString(R.string.error_field_required));
            focusView = txtPassword;
            cancel = true;
        } else if (password.length() < 4) {
            txtPassword.setError(getString(R.string.error_invalid_password));
            focusView = txtPassword;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(username)) {
            txtEmail.setError(getString(R.string.error_field_required));
            focusView = txtEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            login();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void login() {
        // The fields are read again here, and an empty value returns with the progress view still
        // shown; attemptLogin has already rejected empty fields before calling this.
        showProgress(true);

        username = txtEmail.getText().toString();
        password = txtPassword.getText().toString();

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
            return;

        String strEncPassword = null;
        // Public key modulus and exponent come from string resources; only the encrypted password
        // is passed to the validation service.
        RsaEncryptor encryptor = new RsaEncryptor(
                getResources().getString(R.string.modulus), getResources().getString(R.string.exponent));
        try {
            strEncPassword = encryptor.rsaEncrypt(password);
        } catch (Exception ex) {
            Log.e(LoginActivity.class.getSimpleName(), "Failed to encrypt password", ex);
        }

        // Offline, the progress view is hidden again and an error is shown, so no validation
        // request starts.
        if (!ConnectionHelper.isNetworkConnected(this)) {
            lblError.setText("No Internet connection");
            showProgress(false);
        } else {
            String url = getResources().getString(R.string.ApiUrl);
            driverValidationService = new DriverValidationService();
            driverValidationService.addEventListener(this);
            driverValidationService.validateDriver(username, strEncPassword, url);
        }
    }

    public void handleDriverValidationEvent(EventObject e) {
        // Unregisters first, so a later event from this service instance no longer reaches the
        // activity.
        driverValidationService.removeEventListener(this);
        DriverValidationEvent event = (DriverValidationEvent) e;

        showProgress(false);
        // Transport or server errors and wrong credentials are told apart: the first show a
        // localized server error, the second a fixed message.
        if (!event.response.isSuccessful()) { // if status is not OK
            lblError.setText(ErrorHandlingUtil.localize(event.response.getError(), this));
            return;
        }

        if (!event.response.responseObject.UserValidation.IsValid) { // if details are not correct
            lblError.setText("Invalid email or password");
        } else {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("username", username);
            // Any password saved in earlier runs is deleted, leaving only the username for
            // prefilling.
            editor.remove("password");
            editor.commit();

            // The session must exist before the calls below, which read its user id, token and
            // taken requests.
            Session session = SessionUtils.init(event.response.responseObject, this);
            // The listener ignores the response, so a failure here does not stop the redirect.
            LoginService.login(session.getUserId(), session.getToken(), getString(R.string.ApiUrl), new EmptyWebserviceListener());

            // Remove from all zones at startup
            ZoneApiHelper.removeDriverFromZone(getString(R.string.ApiUrl), this, null);

            // BackgroundService is started here, so activities that bind to it later find it
            // already running.
            Intent intent = new Intent(this, BackgroundService.class);
            startService(intent);

            redirectToNextActivity(session);
        }
    }

    private void checkGpsStatus() {
        // Only the GPS provider is checked; when it is off, OK opens the system location settings
        // and Cancel just closes the dialog.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            AlertDialog dialog = dialogBuilder
                    .setMessage(R.string.turn_on_gps_message)
                    .setTitle(R.string.gps_is_off)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LoginActivity.this.startActivity((new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .create();
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running on every resume means the check repeats when the user comes back from the
        // settings screen.
        checkGpsStatus();
    }
}
