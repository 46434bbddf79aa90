/*
 * Lists preliminary requests: requests the session already holds as taken come first, then those
 * delivered by the preliminary request list service. Each update rebuilds that merged list, sends
 * a notification when RequestNotificationUtil reports a new request, hands the list to the adapter
 * and updates the tab count. Tapping a row stores the request as selected in the session and opens
 * a screen chosen by whether the request is taken and by the session's booking flow.
 */
package zalsaLix.driver.orders.preliminary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driver.request.ClientDropoffActivity;
import zalsaLix.driver.request.SelectedRequestActivity;
import zalsaLix.driver.request.TaxiArrivedActivity;
import zalsaLix.driverbooker.api.request.BaseRequestListService;
import zalsaLix.driverbooker.api.request.PreliminaryRequestListService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;
import zalsaLix.driverbooker.util.RequestNotificationUtil;

public class PreliminaryRequestListFragment extends BaseListFragment {

    private PreliminaryRequestListAdapter adapter;
    /**
     * The merged list; its positions match the adapter rows because the adapter copies it in the
     * same order.
     */
    private List<ClientRequest> requests;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(),R.color.material_blue_grey_800));
    }

    @Override
    protected void initListAdapter() {
        // Runs from onCreate, when requests is still null, so the adapter starts with no rows.
        adapter = new PreliminaryRequestListAdapter(getActivity(), requests);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!clickDisabled) {
            // Further taps are ignored until onResume clears the flag, including when the session
            // turns out to be null.
            clickDisabled = true;
            // The position indexes the merged list, so the first positions are the taken requests.
            ClientRequest request = requests.get(position);
            Session session = SessionUtils.getSession(getActivity());
            if (session == null) {
                Log.e("zalsalix/session", "Session is null when trying to select preliminary request");
            } else {
                session.setSelectedRequest(request, getActivity());
                Intent intent;
                // Taken requests open TaxiArrivedActivity, or ClientDropoffActivity in the
                // simplified booking flow; other requests open SelectedRequestActivity.
                if (request.isTaken()) {
                    if (!session.isSimplifiedBookingFlow()) {
                        intent = new Intent(getActivity(), TaxiArrivedActivity.class);
                    } else {
                        intent = new Intent(getActivity(), ClientDropoffActivity.class);
                    }
                } else {
                    intent = new Intent(getActivity(), SelectedRequestActivity.class);
                }
                startActivity(intent);
            }
        }
    }

    @Override
    protected void refreshList(List<ClientRequest> incomingRequests) {
        // The incoming list is compared with the previous merged list, which also holds taken
        // requests, before that list is replaced.
        if (RequestNotificationUtil.isNewRequestReceived(incomingRequests, requests)) {
            RequestNotificationUtil.notify(getActivity(), null);
        }
        // Taken requests are listed first, followed by the incoming ones
        requests = new ArrayList<>();
        // Without a session, only the incoming requests are listed.
        Session session = SessionUtils.getSession(getActivity());
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when trying to select preliminary request");
        } else {
            requests.addAll(session.getTakenRequests());
        }
        if (incomingRequests != null) {
            requests.addAll(incomingRequests);
        }
        // The adapter copies the contents into its own list instead of keeping this one.
        adapter.rePopulateList(requests);
        updateTabText();
    }

    private void updateTabText() {
        if (tab != null) {
            // The count includes the taken requests, e.g. 2 taken plus 3 incoming shows 5.
            tab.setText(MessageFormat.format(getString(R.string.label_later_tab), requests == null ? 0 : requests.size()));
        }
    }

    @Override
    protected Class<? extends BaseRequestListService> getRequestListService() {
        return PreliminaryRequestListService.class;
    }
}
