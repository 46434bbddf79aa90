/*
 * Builds the rows of the archive list from ClientRequest objects. A request with no ClientInfo
 * gets a street layout showing only the pickup time. Any other request gets an operator layout
 * with pickup time, distance in km, price and address rows, and a coloured background when
 * cancellation was requested. The adapter keeps its own list, which rePopulateList replaces as a
 * whole, and getCount and getItem read from that list rather than ArrayAdapter's storage. Each
 * getView call inflates a new row without reusing rowView.
 */
package zalsaLix.driver.orders.archive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.model.RequestStatus;
import zalsaLix.driverbooker.ui.util.AddressTableUtil;

public class ArchiveListAdapter extends ArrayAdapter<String> {
    /**
     * At most two decimals with no trailing zeros: 3.456 becomes "3.46" and 7.0 becomes "7".
     */
    private static final String DECIMAL_FORMAT_PATTERN = "#.##";
    private static final String PICKUP_TIME_PATTERN = "dd.MM.yyyy HH:mm";
    private static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols(Locale.US);

    static {
        // Latin digits and the separator fixed to '.' let Double.valueOf parse the formatted distance
        // in any locale.
        DECIMAL_SYMBOLS.setDecimalSeparator('.');
    }

    private final List<ClientRequest> archivedRequests = new ArrayList<>();
    private final Context context;

    public ArchiveListAdapter(Context context) {
        // The layout passed here does not affect rendering, because getView is overridden and
        // inflates its own layouts.
        super(context, R.layout.activity_archive);
        this.context = context;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A missing ClientInfo chooses the street layout; any other request gets the operator
        // layout.
        return archivedRequests.get(position).ClientInfo == null ?
                getStreetItemView(position, rowView, inflater) : getRegularItemView(position, rowView, inflater);
    }

    private View getStreetItemView(int position, View rowView, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.archive_item_street, null);
        TextView pickupTimeView = (TextView) view.findViewById(R.id.pickupTime);
        SimpleDateFormat sdf = new SimpleDateFormat(PICKUP_TIME_PATTERN);
        String pickUpTime = sdf.format(archivedRequests.get(position).PickupTime);

        if (pickUpTime != null) {
            pickupTimeView.setText(pickUpTime);
        }
        return view;
    }

    private View getRegularItemView(int position, View rowView, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.archive_item_operator, null);
        ClientRequest archivedRequest = archivedRequests.get(position);

        SimpleDateFormat sdf = new SimpleDateFormat(PICKUP_TIME_PATTERN);
        DecimalFormat twoDForm = new DecimalFormat(DECIMAL_FORMAT_PATTERN, DECIMAL_SYMBOLS);

        String pickUpTime = sdf.format(archivedRequest.PickupTime);

        if (pickUpTime != null) {
            getTextView(view, R.id.archiveItemPickupTime).setText(pickUpTime);
        }

        // The distance is formatted to two decimals and parsed back so toString prints the rounded
        // value: 12.347 becomes "12.35", giving "12.35" followed by the short km label, while 4.0
        // becomes "4" and prints as "4.0".
        Double distance = Double.valueOf(twoDForm.format(archivedRequest.Itinerary.Distance));
        getTextView(view, R.id.archiveItemDistance).setText(distance.toString() + getContext().getString(R.string.km_short));
        // The price uses the same pattern without parsing back, so 7.5 shows as "7.5" and 7.0 as
        // "7".
        getTextView(view, R.id.archiveItemPrice).setText(twoDForm.format(archivedRequest.Itinerary.Price));

        AddressTableUtil.addAddressRows((TableLayout) view.findViewById(R.id.requestAddresses), archivedRequest, false);

        // status 10: cancelled request
        if (archivedRequest.Status == RequestStatus.CancellationRequested) {
            // Only cancelled rows are coloured, and no other row needs resetting because each row
            // is freshly inflated.
            view.setBackgroundColor(context.getResources().getColor(R.color.cancelled_request_bg));
        }

        return view;
    }

    private TextView getTextView(View rowView, int id) {
        return (TextView) rowView.findViewById(id);
    }

    public void rePopulateList(List<ClientRequest> requestList) {
        // An empty list is ignored and the current rows stay; a non-empty list replaces them
        // completely.
        if (!requestList.isEmpty()) {
            archivedRequests.clear();
            archivedRequests.addAll(requestList);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return archivedRequests.size();
    }

    @Override
    public long getItemId(int item) {
        // The row position serves as the id.
        return item;
    }

    @Override
    public String getItem(int position) {
        // Returns the request's string form to match the String type this adapter declares.
        return archivedRequests.get(position).toString();
    }
}
