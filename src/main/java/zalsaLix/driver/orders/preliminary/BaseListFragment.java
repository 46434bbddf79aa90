/*
 * Base for list fragments fed by a request list service that each subclass names. onCreate creates
 * the update listener and lets the subclass build its adapter; onStart registers the listener with
 * the session's singleton service and onStop removes it, so updates arrive only while the fragment
 * is started. Each update is posted to the UI thread and passed to refreshList.
 */
package zalsaLix.driver.orders.preliminary;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;

import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driverbooker.api.SingletonServiceFactory;
import zalsaLix.driverbooker.api.request.BaseRequestListService;
import zalsaLix.driverbooker.session.SessionUtils;

public abstract class BaseListFragment extends ListFragment {

    /**
     * Set by subclasses on a click to block repeated taps; onResume clears it, so clicks work
     * again once the fragment is back in front.
     */
    protected boolean clickDisabled;
    
    protected BaseRequestListService.RequestListUpdateListener requestListUpdateListener;

    protected ActionBar.Tab tab;

    public BaseListFragment setTab(ActionBar.Tab tab) {
        this.tab = tab;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestListUpdateListener = new RequestListUpdateListenerImpl();
        // initListAdapter runs in onCreate, before the fragment has any view and before any list
        // update arrives.
        initListAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service instance is found by class and current session; onStop looks it up the same
        // way so the same listener is removed.
        BaseRequestListService listService = SingletonServiceFactory.getService(getRequestListService(), SessionUtils.getSession(getActivity()));
        listService.addRequestListUpdateListener(requestListUpdateListener);
    }

    @Override
	public void onResume() {
		super.onResume();
        clickDisabled = false;
	}

    @Override
    public void onStop() {
        super.onStop();
        BaseRequestListService listService = SingletonServiceFactory.getService(getRequestListService(), SessionUtils.getSession(getActivity()));
        listService.removeRequestListUpdateListener(requestListUpdateListener);
    }

    /**
     * Names the service class whose updates feed this list.
     */
    protected abstract Class<? extends BaseRequestListService> getRequestListService();

    protected abstract void initListAdapter();

    protected abstract void refreshList(List<ClientRequest> incomingRequests);

    private class RequestListUpdateListenerImpl implements BaseRequestListService.RequestListUpdateListener {

        @Override
        public void onRequestListUpdated(final List<ClientRequest> incomingRequests) {
            // Updates that arrive while the fragment is detached are dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(incomingRequests);
                    }
                });
            }
        }
    }
}
