/*
 * Builds list rows for preliminary client requests showing pickup time, distance, price and start
 * and destination addresses, with a different background for taken requests. Rows are inflated
 * once and reused, with their child views cached in a ViewHolder kept as the row's tag. The rows
 * come from the adapter's own list rather than ArrayAdapter's storage, so getCount, getItem and
 * getView all read preliminaryRequests, which rePopulateList refills before notifying the list.
 */
package zalsaLix.driver.orders.preliminary;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.Itinerary;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.ui.util.AddressTableUtil;

public class PreliminaryRequestListAdapter extends ArrayAdapter<ClientRequest> {

    /**
     * Day and month, then the time in 24-hour hours and minutes.
     */
    private static final String PICKUP_TIME_PATTERN = "dd.MM HH:mm";
    /**
     * At most one decimal digit, with no trailing zero, e.g. 12.34 becomes "12.3" and 12.0 becomes
     * "12".
     */
    private static final String DECIMAL_FORMAT_PATTERN = "#.#";
    /**
     * Latin digits and the '.' separator keep the "#.#" output parseable by Double.valueOf in any
     * default locale.
     */
    private static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols(Locale.US);
    static {
        DECIMAL_SYMBOLS.setDecimalSeparator('.');
    }

    /**
     * Caches a row's child views so getView does not look them up again each time a row is reused.
     */
    static class ViewHolder {
        TextView time;
        TextView distance;
        ImageView distanceIcon;
        TextView price;
        ImageView priceIcon;
        TextView startText;
        TextView destinationText;
    }

    private final Context context;
    /**
     * May be null; getCount treats null as an empty list and rePopulateList creates the list on
     * its first non-null call.
     */
    private List<ClientRequest> preliminaryRequests;

    public PreliminaryRequestListAdapter(Context context, List<ClientRequest> preliminaryRequests) {
        // Only the layout is passed to super, so ArrayAdapter's own storage stays empty and the
        // count and item lookups are overridden.
        super(context, R.layout.preliminary_list_item);
        this.context = context;
        this.preliminaryRequests = preliminaryRequests;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View rowView = convertView;

        // A new row is inflated when there is no recycled view or the recycled view carries no
        // holder.
        if (rowView == null || rowView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.preliminary_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.time = (TextView) rowView.findViewById(R.id.text_time);
            viewHolder.distance = (TextView) rowView.findViewById(R.id.text_distance);
            viewHolder.distanceIcon = (ImageView) rowView.findViewById(R.id.icon_distance);
            viewHolder.price = (TextView) rowView.findViewById(R.id.text_price);
            viewHolder.priceIcon = (ImageView) rowView.findViewById(R.id.icon_price);
            viewHolder.startText = (TextView) rowView.findViewById(R.id.text_start_address);
            viewHolder.destinationText = (TextView) rowView.findViewById(R.id.text_destination_address);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        ClientRequest preliminaryRequest = preliminaryRequests.get(position);
        // Taken requests get their own background colour; the others use blue grey.
        int backgroundColor = preliminaryRequest.isTaken() ? R.color.taken_preliminary_request_bg : R.color.blue_grey_900;
        rowView.findViewById(R.id.layout_request).setBackgroundColor(context.getResources().getColor(backgroundColor));

        SimpleDateFormat sdf = new SimpleDateFormat(PICKUP_TIME_PATTERN, Locale.getDefault());
        DecimalFormat twoDForm = new DecimalFormat(DECIMAL_FORMAT_PATTERN, DECIMAL_SYMBOLS);

        String pickUpTime = sdf.format(preliminaryRequest.PickupTime);
        if (pickUpTime != null) {
            viewHolder.time.setText(pickUpTime);
        }

        Itinerary itinerary = preliminaryRequest.Itinerary;

        // The value is rounded through the "#.#" string and parsed back, e.g. 7.25 becomes "7.2"
        // under DecimalFormat's default half-even rounding, and 12.0 becomes "12", then shows as
        // "12.0" followed by the short km label.
        Double distance = Double.valueOf(twoDForm.format(itinerary.Distance));
        viewHolder.distance.setText(distance.toString() + context.getString(R.string.km_short));

        // The price goes through the same rounding, with no unit appended.
        viewHolder.price.setText(Double.valueOf(twoDForm.format(itinerary.Price)).toString());
        viewHolder.startText.setText(AddressTableUtil.getFromAddressText(preliminaryRequest, getContext(), false));

        String toAddressText = AddressTableUtil.getToAddressText(preliminaryRequest);
        // Without a destination, distance, price and the destination block are hidden; both
        // branches set every visibility because reused rows may carry the other state.
        if (TextUtils.isEmpty(toAddressText)) {
            viewHolder.distanceIcon.setVisibility(View.GONE);
            viewHolder.distance.setVisibility(View.GONE);
            viewHolder.priceIcon.setVisibility(View.GONE);
            viewHolder.price.setVisibility(View.GONE);
            rowView.findViewById(R.id.layout_destination_address).setVisibility(View.GONE);
        } else {
            viewHolder.distanceIcon.setVisibility(View.VISIBLE);
            viewHolder.distance.setVisibility(View.VISIBLE);
            viewHolder.priceIcon.setVisibility(View.VISIBLE);
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.destinationText.setText(toAddressText);
            rowView.findViewById(R.id.layout_destination_address).setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    /**
     * A null list is ignored and the rows shown stay as they were; otherwise the contents are
     * replaced in place and the list view is notified.
     */
    public void rePopulateList(List<ClientRequest> preliminaryRequests) {
        if (preliminaryRequests != null) {
            if (this.preliminaryRequests == null) {
                this.preliminaryRequests = new ArrayList<ClientRequest>();
            } else {
                this.preliminaryRequests.clear();
            }
            this.preliminaryRequests.addAll(preliminaryRequests);

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return preliminaryRequests == null ? 0 : preliminaryRequests.size();
    }

    @Override
    public long getItemId(int item) {
        // The id is just the row position.
        return item;
    }

    @Override
    public ClientRequest getItem(int position) {
        return preliminaryRequests.get(position);
    }


}
