/*
 * Lets the driver pick a zone or leave all zones. Zones are fetched when the fragment attaches,
 * and the response builds a ZoneListAdapter over availableZones. Clicking a zone or the "no zone"
 * row shows a blocking spinner and sends an assign or remove request. When that completes, the
 * spinner is dismissed and the list is fetched again, so the highlighted current zone refreshes.
 */
package zalsaLix.driver.zone;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import ee.zalsalix.core.ApiRequest.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalsaLix.ApiRequest.Objects.Zone;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.api.zone.ZoneApiHelper;

public class ZoneSelectFragment extends ListFragment {

	/**
	 * Set only by the load callback. Row positions map back to it with an offset of one for the
	 * header row.
	 */
	private List<Zone> availableZones;
	private ProgressDialog progress;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		loadZones();
	}

	private void loadZones() {
		ZoneApiHelper.getAvailableZones(getString(R.string.ApiUrl), new AvailableZonesWebServiceListener(), getActivity());
	}

	/**
	 * Select zone by index
	 * index=0 text header; index 1..availableZones.size() - a Zone; index=availableZones.size()+1 no selected zone
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			return;
		}

		Context context = getActivity();
		// The dialog is not cancelable, so the screen stays blocked until
		// ZoneOperationListenerImpl dismisses it.
		progress = getProgressDialog();
		progress.show();

		// Example: with three zones, positions 1..3 map to indexes 0..2, and position 4 is the "no
		// zone" row, which ZoneListAdapter adds only when some zone is current.
		if (position == availableZones.size() + 1) {
			// no selected zone
			ZoneApiHelper.removeDriverFromZone(context.getString(R.string.ApiUrl), context, new ZoneOperationListenerImpl());
		} else {
			Zone zone = availableZones.get(position - 1);
			int zoneId = zone.getId();
			ZoneApiHelper.assignDriverToZone(context.getString(R.string.ApiUrl), zoneId, context, new ZoneOperationListenerImpl());
		}
	}

	private ProgressDialog getProgressDialog() {
		ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getResources().getString(R.string.spinRequest));
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		return progress;
	}

	private class ZoneOperationListenerImpl implements ZoneApiHelper.ZoneOperationListener {
		@Override
		public void onOperationComplete() {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			// Reloading replaces the adapter, so the new current zone is picked up from the fresh
			// response.
			loadZones();
		}
	}

	private class AvailableZonesWebServiceListener implements WebServiceListener<Zone[]> {

		@Override
		public void onApiRequestActionComplete(ApiResponse<Zone[]> response) {
			// The response can arrive after the fragment has detached, when getActivity() returns
			// null; no adapter is built then.
			if (getActivity() != null) {
				// A null response object becomes an empty list, which leaves only the header row.
				availableZones = response.responseObject != null ? Arrays.asList(response.responseObject) : new ArrayList<Zone>();
				setListAdapter(new ZoneListAdapter(getActivity(), availableZones));
			}
		}
	}
}
