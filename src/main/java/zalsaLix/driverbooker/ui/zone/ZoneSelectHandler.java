/*
 * Shows a single-choice dialog listing a "no zone" entry followed by the available zones, with the
 * zone whose id is stored in preferences preselected. On OK it asks ZoneApiHelper either to remove
 * the driver from any zone or to assign the chosen one. The dialog list is offset by one from
 * availableZones, and selectedItemIndex carries the choice from the list taps to the OK handler.
 */
package zalsaLix.driverbooker.ui.zone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import zalsaLix.ApiRequest.Objects.Zone;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.api.zone.ZoneApiHelper;
import zalsaLix.driverbooker.preferences.Preferences;

public class ZoneSelectHandler {
    private final Context context;
    private final List<Zone> availableZones;
    /**
     * Dialog list position: 0 means no zone, and n means availableZones.get(n - 1).
     */
    private int selectedItemIndex = 0;

    public ZoneSelectHandler(Context context, List<Zone> availableZones) {
        this.context = context;
        this.availableZones = availableZones;
    }

    public void selectZone() {

        // With a null zone list no dialog is shown.
        if (availableZones != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int currentZoneId = prefs.getInt(Preferences.CURRENT_ZONE_ID.name(), Preferences.CURRENT_ZONE_ID.defaultInt());
            // A choice left by a cancelled dialog is dropped: "no zone" unless the stored zone is
            // found below.
            selectedItemIndex = 0;

            ArrayList<String> zoneNames = new ArrayList<>();
            zoneNames.add(context.getString(R.string.zone_no_zone));
            for (Zone zone : availableZones) {
                zoneNames.add(zone.Name);
                if (zone.Id == currentZoneId) {
                    // Example: zones with ids 7 and 9 and a stored id of 9 give index 2, the
                    // second zone's row after "no zone".
                    selectedItemIndex = availableZones.indexOf(zone) + 1;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.zone_select_dialog_title));
            builder.setSingleChoiceItems(
                    zoneNames.toArray(new String[]{}),
                    selectedItemIndex,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Only records the tap; nothing is sent until OK is pressed.
                            selectedItemIndex = item;
                        }
                    }
            );
            builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (selectedItemIndex == 0) {
                        ZoneApiHelper.removeDriverFromZone(
                                context.getString(R.string.ApiUrl), context, null);
                    } else {
                        // Undoes the offset: index 2 maps to availableZones.get(1).
                        int zoneId = availableZones.get(selectedItemIndex - 1).Id;
                        ZoneApiHelper.assignDriverToZone(
                                context.getString(R.string.ApiUrl), zoneId, context, null);
                    }

                }
            });
            // Cancel closes the dialog without sending any request.
            builder.setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
