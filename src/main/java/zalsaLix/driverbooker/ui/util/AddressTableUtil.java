/*
 * Renders a ride's route for display. addAddressRows appends one bold table row per address, each
 * headed by a letter marker: the pickup first, then each stop in itinerary order. The two text
 * helpers build the pickup text, optionally with porch info, and a newline-joined list of stop
 * addresses. Stops without an address line are skipped by both addAddressRows and
 * getToAddressText.
 */
package zalsaLix.driverbooker.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.StopPoint;
import zalsaLix.driver.R;

public class AddressTableUtil {

    public static void addAddressRows(TableLayout addressTable, ClientRequest clientRequest, boolean shouldShowPorchInfo) {
        // 65 is 'A' as a char. The pickup row uses it, and each shown stop takes the next letter.
        int rowMarker = 65;
        Context context = addressTable.getContext();
        String startAddressText = getFromAddressText(clientRequest, context, shouldShowPorchInfo);
        // With no pickup text no row is added, but the marker stays at 'A', so the first stop
        // still shows 'B'.
        if (startAddressText != null) {
            TableRow row = getAddressTableRow(rowMarker, startAddressText, context);
            addressTable.addView(row);
        }
        if (clientRequest.getItinerary()!=null && clientRequest.getItinerary().getStopPoints()!=null) {
            for(StopPoint  address : clientRequest.getItinerary().getStopPoints()) {
                if(address.getStopAddress()!=null
                        && address.getStopAddress().getAddressLine1() != null) {

                    // Incremented only for rows actually added, so a skipped stop uses no letter.
                    // For example, a pickup plus stops with line, no line, line gives A, B, C.
                    rowMarker++;
                    TableRow row = getAddressTableRow(rowMarker, address.getStopAddress().getAddressLine1(), context);
                    addressTable.addView(row);
                }
            }
        }
    }

    @Nullable
    public static String getFromAddressText(ClientRequest clientRequest, Context context, boolean shouldShowPorchInfo) {
        String froms = null;
        if (clientRequest.getItinerary()!=null && clientRequest.getItinerary().getStartAddress() != null) {
            froms = clientRequest.getItinerary().getStartAddress().getAddressLine1();
            if(shouldShowPorchInfo) {
                if(clientRequest.getItinerary().getStartAddress().getPorch()!=null){
                    froms += ";\n" + context.getString(R.string.porch) + ": "
                            + clientRequest.getItinerary().getStartAddress().getPorch();
                }
            }
        }
        return froms;
    }


    @Nullable
    public static String getToAddressText(ClientRequest clientRequest) {
        String tos = null;
        List<String> addresses = new ArrayList<>();
        if (clientRequest.getItinerary()!=null && clientRequest.getItinerary().getStopPoints()!=null) {
            for(StopPoint  address : clientRequest.getItinerary().getStopPoints()) {
                if(address.getStopAddress()!=null
                        && address.getStopAddress().getAddressLine1() != null){
                    addresses.add(address.getStopAddress().getAddressLine1());
                }
            }
            tos = TextUtils.join("\n", addresses);
        }
        return tos;
    }

    private static TableRow getAddressTableRow(int rowMarker, @NonNull String addressText, Context context) {
        TableRow row = new TableRow(context);
        // The row params carry weight 1. The padding values below are raw pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f);
        row.setLayoutParams(params);

        TextView rowMarkerText = new TextView(context);
        // The int is cast to a char and shown as a one-character string.
        rowMarkerText.setText(Character.valueOf((char) rowMarker).toString());
        rowMarkerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rowMarkerText.setTypeface(Typeface.DEFAULT_BOLD);
        TableRow.LayoutParams rowMarkerParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        rowMarkerText.setLayoutParams(rowMarkerParams);
        rowMarkerText.setPadding(10, 0, 0, 0);
        row.addView(rowMarkerText);

        TextView addressTextView = new TextView(context);
        addressTextView.setText(addressText);
        addressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addressTextView.setTypeface(Typeface.DEFAULT_BOLD);
        addressTextView.setPadding(25, 0, 20, 0);
        TableRow.LayoutParams addressTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        addressTextView.setLayoutParams(addressTextParams);
        row.addView(addressTextView);

        return row;
    }

}
