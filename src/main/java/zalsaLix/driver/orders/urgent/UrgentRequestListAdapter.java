/*
 * Shows urgent client requests in a list, one urgent_list_item row per ClientRequest, filled from
 * the adapter's own list instead of ArrayAdapter's item store. getView reuses rows through a
 * ViewHolder kept in each row's tag. It colours the row by in-zone status, formats pickup time,
 * distance and price, and shows or hides the destination, distance and price views depending on
 * whether a destination address exists. rePopulateList swaps in a new set of requests and triggers
 * a redraw.
 */
package zalsaLix.driver.orders.urgent;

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
import zalsaLix.driver.R;
import zalsaLix.driverbooker.ui.util.AddressTableUtil;

public class UrgentRequestListAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * When non-null, the list passed to the constructor is kept as is, not copied. A null list
	 * becomes an empty one, so getCount and getView never see null. rePopulateList clears and
	 * refills this same object.
	 */
	private final List<ClientRequest> clientRequests;

	public UrgentRequestListAdapter(Context context,
			List<ClientRequest> clientRequestList) {
		// Only the layout is handed to ArrayAdapter and its own item store stays empty, which is
		// why getCount and getItem are overridden to read clientRequests.
		super(context, R.layout.urgent_list_item);
		this.context = context;
		clientRequests = clientRequestList == null ? new ArrayList<ClientRequest>()
				: clientRequestList;
	}

	/**
	 * Holds a row's child views in the row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView time;
		TextView distance;
		TextView price;
		TextView startText;
		TextView destinationText;
		ImageView distanceIcon;
		ImageView priceIcon;
		View requestLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ClientRequest clientRequest = clientRequests.get(position);
		// reuse views
		ViewHolder viewHolder;
		// A recycled row that carries no holder tag is handled like a missing row and inflated
		// afresh.
		if (rowView == null || rowView.getTag() == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.urgent_list_item, parent,
					false);
			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.time = (TextView) rowView.findViewById(R.id.text_time);
			viewHolder.distance = (TextView) rowView
					.findViewById(R.id.text_distance);
			viewHolder.distanceIcon = (ImageView) rowView
					.findViewById(R.id.icon_distance);
			viewHolder.price = (TextView) rowView.findViewById(R.id.text_price);
			viewHolder.priceIcon = (ImageView) rowView
					.findViewById(R.id.icon_price);
			viewHolder.startText = (TextView) rowView
					.findViewById(R.id.text_start_address);
			viewHolder.destinationText = (TextView) rowView
					.findViewById(R.id.text_destination_address);
			viewHolder.requestLayout = rowView
					.findViewById(R.id.layout_request);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		// check if the request is "In zone" or not
		if (clientRequest.IsInZoneRequest) {
			// Both branches set a colour because a recycled row keeps the background its previous
			// request gave it.
			viewHolder.requestLayout.setBackgroundColor(context.getResources()
					.getColor(R.color.in_zone_request_bg));
		} else {
			viewHolder.requestLayout.setBackgroundColor(context.getResources()
					.getColor(R.color.blue_grey_900));
		}
		// prepare data
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Pickup time is shown as 24-hour hours and minutes in the device locale, for example
		// 14:05.
		String pickUpTime = sdf.format(clientRequest.PickupTime);
		if (pickUpTime != null)
			viewHolder.time.setText(pickUpTime);
		{
			// distance with one decimal place and the short "km" unit
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
			// Latin digits and the separator forced to '.' let new Double parse the formatted text;
			// locale digits or a locale comma would make it throw. For example, 12.34 becomes "12.3"
			// and then "12.3" plus the km suffix, while 5.0 becomes "5" and then "5.0".
			symbols.setDecimalSeparator('.');
		    DecimalFormat twoDForm = new DecimalFormat("#.#", symbols);
			viewHolder.distance.setText((new Double(twoDForm.format(clientRequest.Itinerary.Distance))).toString() + context.getString(R.string.km_short));
		}
		{
			// price with up to two decimal places
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
			symbols.setDecimalSeparator('.');
			// This uses the same format-and-parse round trip as the distance, with two decimals
			// and no unit: 7.126 becomes "7.13", and 3 becomes "3" and then "3.0".
			DecimalFormat twoDForm = new DecimalFormat("#.##", symbols);
			viewHolder.price.setText((new Double(twoDForm.format(clientRequest.Itinerary.Price)).toString()));
		}
		viewHolder.startText.setText(AddressTableUtil.getFromAddressText(clientRequest, getContext(), false));
		String toAddress = AddressTableUtil.getToAddressText(clientRequest);
		// TextUtils.isEmpty also treats null as empty. The else branch has to make every hidden
		// view visible again, since a recycled row may come from a request with no destination.
		if (TextUtils.isEmpty(toAddress)) {
			// no destination
			viewHolder.distanceIcon.setVisibility(View.GONE);
			viewHolder.distance.setVisibility(View.GONE);
			viewHolder.price.setVisibility(View.GONE);
			viewHolder.priceIcon.setVisibility(View.GONE);
			rowView.findViewById(R.id.layout_destination_address)
					.setVisibility(View.GONE);
		} else {
			// destination exists
			viewHolder.distanceIcon.setVisibility(View.VISIBLE);
			viewHolder.distance.setVisibility(View.VISIBLE);
			viewHolder.price.setVisibility(View.VISIBLE);
			viewHolder.priceIcon.setVisibility(View.VISIBLE);
			viewHolder.destinationText.setText(toAddress);
			rowView.findViewById(R.id.layout_destination_address)
					.setVisibility(View.VISIBLE);
		}

		return rowView;
	}

	/**
	 * A null list leaves the current rows untouched. Otherwise the contents are replaced in the
	 * given order and the list view is told to redraw.
	 */
	public void rePopulateList(List<ClientRequest> orders) {
		if (orders != null) {
			clientRequests.clear();
			clientRequests.addAll(orders);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// The row count comes from clientRequests, because ArrayAdapter's own store is never
		// filled.
		return clientRequests.size();
	}

	@Override
	public long getItemId(int item) {
		// The position doubles as the id, so an id names whichever request sits at that position
		// after the latest rePopulateList.
		return item;
	}

	@Override
	public String getItem(int position) {
		// Returns the request's toString text, as the String type parameter requires, not the
		// request object.
		return clientRequests.get(position).toString();
	}

}
