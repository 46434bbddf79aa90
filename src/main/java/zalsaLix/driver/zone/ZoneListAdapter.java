/*
 * Builds the row list for the zone picker: a header placeholder first, then the supplied zones in
 * order, then a "no zone" placeholder, added only when at least one supplied zone is the current
 * polygon. getView chooses layout and styling by comparing each entry by reference with the two
 * placeholders. getCount and getItem read this private list rather than the base adapter's
 * storage.
 */
package zalsaLix.driver.zone;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zalsaLix.ApiRequest.Objects.Zone;
import zalsaLix.driver.R;

public class ZoneListAdapter extends ArrayAdapter<Zone> {

	/**
	 * These shared instances are never shown as data and are recognised only by reference
	 * comparison in getView, so their field values are never read.
	 */
	private static final Zone HEADER_ZONE = new Zone();
	private static final Zone NO_ZONE = new Zone();

	private final List<Zone> zones = new ArrayList<>();

	public ZoneListAdapter(Context context, List<Zone> zones) {
		super(context, R.layout.zone_list_item);
		initZoneList(zones);
	}

	/**
	 * Example: three zones where the second is current give five rows: header, the three zones,
	 * then NO_ZONE. With none current there are four rows and no "no zone" row. A null list yields
	 * only the header row.
	 */
	private void initZoneList(List<Zone> zones) {
		this.zones.clear();
		this.zones.add(HEADER_ZONE);
		if (zones != null) {
			this.zones.addAll(zones);
			for (Zone zone : zones) {
				if (zone.isCurrentPolygon()) {
					this.zones.add(NO_ZONE);
					// Stopping at the first match appends NO_ZONE once, even if several zones
					// report being current.
					break;
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Zone zone = zones.get(position);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView;
		if (zone == NO_ZONE) {
			rowView = inflater.inflate(R.layout.zone_list_no_zone, parent, false);
		} else {
			rowView = inflater.inflate(R.layout.zone_list_item, parent, false);
		}

		TextView zoneName = (TextView) rowView.findViewById(R.id.zone_name);
		TextView driversCount = (TextView) rowView.findViewById(R.id.drivers_count);
		TextView estimatedTime = (TextView) rowView.findViewById(R.id.estimated_time);

		// The header row gets no text here, only a background colour and bold type on its three
		// columns. A zone row shows name, driver count and await minutes ("-" when null), and is
		// highlighted when it is the current polygon.
		if (zone != NO_ZONE) {
			if (zone == HEADER_ZONE) {
				rowView.findViewById(R.id.layout_zone_item).setBackgroundColor(getContext().getResources().getColor(R.color.material_blue_grey_950));
				zoneName.setTypeface(Typeface.DEFAULT_BOLD);
				driversCount.setTypeface(Typeface.DEFAULT_BOLD);
				estimatedTime.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				zoneName.setText(zone.getName());
				driversCount.setText(Integer.toString(zone.getDriversCount()));
				estimatedTime.setText(zone.getOrderAwaitTimeInMins() != null ? zone.getOrderAwaitTimeInMins().toString() : "-");
				if (zone.isCurrentPolygon()) {
					rowView.findViewById(R.id.layout_zone_item).setBackgroundColor(getContext().getResources().getColor(R.color.selected_zone_bg));
				}
			}
		}
		return rowView;
	}

	@Override
	public int getCount() {
		return zones == null ? 0 : zones.size();
	}

	@Override
	public long getItemId(int item) {
		// The row position doubles as the id, matching the position-based mapping in
		// ZoneSelectFragment.
		return item;
	}

	@Override
	public Zone getItem(int position) {
		return zones.get(position);
	}

}
