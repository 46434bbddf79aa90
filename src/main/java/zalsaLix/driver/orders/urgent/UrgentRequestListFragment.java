/*
 * Shows urgent requests in a tab, sorted so in-zone requests come first and then by earliest
 * pickup time. Each refreshList call sorts the incoming list, passes it to the adapter and updates
 * the tab caption with the request count. A tap stores the chosen request in the session and opens
 * SelectedRequestActivity. The adapter must exist before the first refreshList call.
 */
package zalsaLix.driver.orders.urgent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driver.orders.preliminary.BaseListFragment;
import zalsaLix.driver.request.SelectedRequestActivity;
import zalsaLix.driverbooker.api.request.BaseRequestListService;
import zalsaLix.driverbooker.api.request.UrgentRequestListService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

public class UrgentRequestListFragment extends BaseListFragment {
	/**
	 * The adapter copies this sorted list in the same order, so a clicked position indexes the
	 * request shown in that row.
	 */
	private List<ClientRequest> requests;

	private UrgentRequestListAdapter ordersAdapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.material_blue_grey_800));
	}

	@Override
	protected void initListAdapter() {
		// requests may still be null at this point, in which case the adapter starts from its own
		// empty list.
		ordersAdapter = new UrgentRequestListAdapter(getActivity(), requests);
		setListAdapter(ordersAdapter);
		ordersAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// clickDisabled is set before the activity starts so a second tap cannot select another
		// request. This class never clears it.
		if (!clickDisabled) {
			Session session = SessionUtils.getSession(getActivity());
			if (session == null) {
				Log.e("zalsalix/session", "Session is null when trying to select urgent request");
			} else {
				clickDisabled = true;
				ClientRequest request = requests.get(position);
				session.setSelectedRequest(request, getActivity());
				startActivity(new Intent(getActivity(), SelectedRequestActivity.class));
			}
		}
	}

	@Override
	public BaseListFragment setTab(ActionBar.Tab tab) {
		return super.setTab(tab);
	}

	@Override
	protected void refreshList(List<ClientRequest> requests) {
		// The incoming list must be non-null, because Collections.sort throws on null. The list is
		// sorted in place.
		this.requests = requests;
		// sort the urgent request list by pickup time and in zone value
		Collections.sort(this.requests, new RequestComparator());
		ordersAdapter.rePopulateList(this.requests);
		updateTabText();
	}

	private void updateTabText() {
		if (tab != null) {
			// A null list is shown as a count of 0.
			String tabText = MessageFormat.format(
					getString(R.string.label_orders_tab),
					(requests == null ? 0 : requests.size()));
			tab.setText(tabText);
		}
	}

	@Override
	protected Class<? extends BaseRequestListService> getRequestListService() {
		return UrgentRequestListService.class;
	}

	private class RequestComparator implements Comparator<ClientRequest>{
		/**
		 * For example, an in-zone request at 10:30 sorts ahead of an out-of-zone one at 09:00. Two
		 * requests with the same zone flag fall back to pickup order, earliest first.
		 */
		@Override
		public int compare(ClientRequest r1, ClientRequest r2) {
			// we want the "In zone" requests ahead so compare them in reverse order
			int c = (Boolean.valueOf(r2.IsInZoneRequest)).compareTo(Boolean.valueOf(r1.IsInZoneRequest));
			if(c == 0){
				// if the in zone value is the same, then compare by pick up time
				c = r1.PickupTime.compareTo(r2.PickupTime);
			}
			return c;
		}
		
	}
}
