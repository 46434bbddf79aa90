/*
 * Lets the driver edit the per-km, starting and minimum prices kept in the default shared
 * preferences. When the operator has not fixed the working radius, it also edits the radius held
 * in the session's driver info. onCreate fills the fields from those stores. The OK button saves,
 * forces the urgent request list to refresh, and closes the screen. onPause finishes the screen,
 * so leaving it any other way closes it without saving.
 */
package zalsaLix.driver.settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import zalsaLix.driver.R;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.api.request.UrgentRequestListService;
import zalsaLix.driverbooker.api.zone.DriverRequestsFilterService;
import zalsaLix.driverbooker.preferences.Preferences;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

public class SettingsActivity extends ActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The title is set only on API 11 and above; on older devices the action bar is left as it
        // is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setTitle(getString(R.string.settings));
        }

        if (isWorkingRadiusVisible()) {
            final TextView workingRadiusField = (TextView) findViewById(R.id.settingsWorkingRadius);
            // Safe to dereference here because isWorkingRadiusVisible returned true only with a
            // non-null session and driver info.
            int workingRadius = SessionUtils.getSession(this).getDriverInfo().Preferences.RequestsFilterDistanceKm;
            workingRadiusField.setText(String.valueOf(workingRadius));
        } else {
            findViewById(R.id.workingRadiusLayout).setVisibility(View.GONE);
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key falls back to the preference's default float, shown through
        // String.valueOf, so 0.5f appears as "0.5".
        final float kmPrice = preferences.getFloat(Preferences.KM_PRICE.name(), Preferences.KM_PRICE.defaultFloat());
        ((TextView) findViewById(R.id.settingsKmPrice)).setText(String.valueOf(kmPrice));

        final float startingPrice = preferences.getFloat(Preferences.STARTING_PRICE.name(), Preferences.STARTING_PRICE.defaultFloat());
        ((TextView) findViewById(R.id.settingsStartingPrice)).setText(String.valueOf(startingPrice));

        final float minPrice = preferences.getFloat(Preferences.MIN_PRICE.name(), Preferences.MIN_PRICE.defaultFloat());
        ((TextView) findViewById(R.id.settingsMinimumPrice)).setText(String.valueOf(minPrice));

        findViewById(R.id.settingsButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void savePreferences() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor preferencesEditor = preferences.edit();

        // The radius goes to the session and to the server, not into this editor, so the commit
        // below does not cover it.
        saveWorkingRadius();
        saveSmsEnabled(preferencesEditor);
        saveFloat(preferencesEditor, R.id.settingsKmPrice, Preferences.KM_PRICE);
        saveFloat(preferencesEditor, R.id.settingsStartingPrice, Preferences.STARTING_PRICE);
        saveFloat(preferencesEditor, R.id.settingsMinimumPrice, Preferences.MIN_PRICE);

        // commit writes synchronously, so the prices are stored before save() moves on to the
        // refresh.
        preferencesEditor.commit();
    }

    private void saveWorkingRadius() {
        if (isWorkingRadiusVisible()) {
            final TextView workingRadiusField = (TextView) findViewById(R.id.settingsWorkingRadius);
            final CharSequence workingRadius = workingRadiusField.getText();
            // Empty or non-numeric text keeps the current radius; the price fields are still saved.
            final Integer workingRadiusInKm;
            try {
                workingRadiusInKm = Integer.valueOf(workingRadius.toString());
            } catch (NumberFormatException e) {
                return;
            }
            // The session copy is updated before the server call. For example, text "25" sets both
            // to 25.
            SessionUtils.getSession(this).getDriverInfo().Preferences.RequestsFilterDistanceKm = workingRadiusInKm;
            DriverRequestsFilterService.updateDistance(getString(R.string.ApiUrl), workingRadiusInKm, this);
        }
    }

    private void saveSmsEnabled(SharedPreferences.Editor editor) {
    }

    private void saveFloat(SharedPreferences.Editor editor, int viewId, Preferences preference) {
        final TextView view = (TextView) findViewById(viewId);
        final CharSequence value = view.getText();
        // Empty or unparsable text removes the key rather than keeping the old value, so the next
        // read returns the default. For example, "abc" removes the key and "2.5" stores 2.5f.
        if (!TextUtils.isEmpty(value)) {
            try {
                editor.putFloat(preference.name(), Float.parseFloat(value.toString()));
            } catch (NumberFormatException e) {
                editor.remove(preference.name());
            }
        } else {
            editor.remove(preference.name());
        }
    }

    @Override
    protected void onPause() {
        finish();
        super.onPause();
    }

    private void save() {
        savePreferences();
        // The service is looked up for the current session through the factory and told to refresh
        // at once.
        final UrgentRequestListService urgentRequestListService = SingletonServiceFactory.getService(UrgentRequestListService.class, SessionUtils.getSession(this));
        urgentRequestListService.forceRefresh();
        finish();
    }

    private boolean isWorkingRadiusVisible() {
        // The field is shown only when a session with driver info exists and its radius is not
        // configured by the operator. A null session is logged and hides the field.
        boolean isWorkingRadiusVisible = false;
        final Session session = SessionUtils.getSession(this);
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when trying to determine working radius");
        } else if (session.getDriverInfo() != null && !session.getDriverInfo().isRadiusConfiguredByOperator()) {
            isWorkingRadiusVisible = true;
        }
        return isWorkingRadiusVisible;
    }
}
