/*
 * Shows a driver's archived transactions as a list that grows one page at a time from the web API.
 * onCreate sets up a spinner that cannot be cancelled, binds the adapter and scroll listener, then
 * asks for the first page. Each request carries the session token and a URL built from the driver
 * id, a page size of 10 and the current page index. The listener appends each non-empty page to
 * archivedRequests, moves pageIndex on and gives the whole list to the adapter. The scroll
 * listener asks for the next page when scrolling stops with the last loaded row in view.
 */
package zalsaLix.driver.orders.archive;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import ee.zalsalix.core.ApiRequest.ApiCall;
import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.DummyGetRequest;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;

public class ArchiveListActivity extends ActionBarActivity {
    /**
     * Also serves as the in-flight flag: loadArchivedTransactions and loadMoreItems both check
     * isShowing, so only one page request runs at a time.
     */
    private ProgressDialog spinner;
    private static final String PARAM__DRIVER_ID                    = "driverid";
    private static final String PARAM__PAGE_SIZE                    = "pagesize";
    private static final String PARAM__PAGE_INDEX                   = "pageindex";

    private static final int DEFAULT__PAGE_SIZE = 10;

    /**
     * Zero-based, so the first request asks for page 0.
     */
    private int pageIndex = 0;
    private int count = 0;

    /**
     * Every page received so far, in arrival order; the adapter gets this whole list after each
     * page.
     */
    private final List<ClientRequest> archivedRequests = new ArrayList<>();
    private ArchiveListAdapter archiveAdapter;
    private final ArchiveWebServiceListener webServiceListener = new ArchiveWebServiceListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        spinner = new ProgressDialog(this, 0);
        spinner.setMessage(getString(R.string.spinRequest));
        // If the user could cancel it, isShowing would turn false while a request is still
        // running, and a scroll could start a second, overlapping request.
        spinner.setCancelable(false);

        setListViewForAdapter();
        // The first page is requested here, before any scroll event.
        loadArchivedTransactions();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setTitle(getString(R.string.archive));
        }
    }

    private void setListViewForAdapter() {
        archiveAdapter = new ArchiveListAdapter(this);
        ListView archiveListView = (ListView) findViewById(R.id.archive_fragment);
        archiveListView.setAdapter(archiveAdapter);
        archiveListView.setOnScrollListener(new OnScrollListenerImpl());
        archiveAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    private void getArchiveItemsCount() {
        DummyGetRequest requestObj = new DummyGetRequest(false, true);

        Session session = SessionUtils.getSession(this);
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when trying to get archive items count");
        } else {
        requestObj.AuthorizationToken = session.getToken();
        getHttpClient(requestObj).execute(buildRequestUrl(true, session));
        }
    }

    private void loadArchivedTransactions() {
        // While the spinner shows, a request is in flight and this call is dropped.
        if (!spinner.isShowing()) {
            spinner.show();
            DummyGetRequest requestObj = new DummyGetRequest(false, true);

            Session session = SessionUtils.getSession(this);
            if (session == null) {
                Log.e("zalsalix/session", "Session is null when trying to load archived transactions");
                // With no session nothing is sent, and the spinner is dismissed so a later scroll
                // can try again.
                spinner.dismiss();
            } else {
                requestObj.AuthorizationToken = session.getToken();
                getHttpClient(requestObj).execute(buildRequestUrl(false, session));
            }
        }
    }

    /**
     * A new client is built for each request, and every client reports to the one shared listener
     * with the body read as a ClientRequest array.
     */
    private WebServiceClient<DummyGetRequest, ClientRequest[]> getHttpClient(DummyGetRequest requestObj) {
        return new WebServiceClient<>(webServiceListener, requestObj, HttpCallVerb.GET, ClientRequest[].class);
    }

    /**
     * For user id 42 and pageIndex 2 this gives ApiUrl + path +
     * "?driverid=42&pagesize=10&pageindex=2"; the count form gives ApiUrl + path +
     * "/getcount?driverid=42" with no paging parameters.
     */
    private String buildRequestUrl(boolean isCountRequest, Session currentSession) {
        String urlString = getResources().getString(R.string.ApiUrl) + ApiService.DRIVER_ARCHIVED_TRANSACTIONS.getPath();

        if (isCountRequest) {
            urlString += "/getcount";
        }

        urlString += "?" + PARAM__DRIVER_ID + "=" + currentSession.getUserId();

        if (!isCountRequest) {
            urlString += "&" + PARAM__PAGE_SIZE + "=" + DEFAULT__PAGE_SIZE;
            urlString += "&" + PARAM__PAGE_INDEX + "=" + pageIndex;
        }
        return urlString;
    }

    private class ArchiveWebServiceListener implements WebServiceListener<ClientRequest[]> {
        @Override
        public void onApiRequestActionComplete(ApiResponse<ClientRequest[]> response) {
            // Dismissed on every response, including empty or failed ones, so a later scroll can
            // trigger another request.
            ArchiveListActivity.this.spinner.dismiss();
            if (response.responseObject !=null && response.responseObject.length > 0) {
                // The next scroll to the end asks for the page after this one; a failed or empty
                // page is asked for again.
                pageIndex += 1;
                ArchiveListActivity.this.archivedRequests.addAll(Arrays.asList(response.responseObject));
                try {
                    // The adapter replaces its own copy with the whole accumulated list, not just
                    // the new page.
                    archiveAdapter.rePopulateList(archivedRequests);
                } catch (Exception e) {
                    // An error from the adapter is only logged; the page stays in archivedRequests
                    // and pageIndex has already advanced.
                    Log.d(ApiCall.class.getName(), "Exception while getting archive: " + e.getMessage());
                }
            }
        }
    }

    private class OnScrollListenerImpl implements AbsListView.OnScrollListener {
        /**
         * The latest values reported by onScroll and onScrollStateChanged, which loadMoreItems
         * combines.
         */
        private int currentFirstVisibleItem;
        private int currentVisibleItemCount;
        private int currentScrollState;

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.currentFirstVisibleItem = firstVisibleItem;
            this.currentVisibleItemCount = visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            this.currentScrollState = scrollState;
            // Runs on every state change, but only the idle state gets past the check below.
            loadMoreItems();
        }

        private void loadMoreItems () {
            if (this.currentScrollState == SCROLL_STATE_IDLE && !spinner.isShowing()) {
                // True when the last visible row is the last loaded one: with 10 rows loaded,
                // first visible 4 and 6 visible, 4 + 6 = 10 and the next page is requested. An
                // empty list with nothing visible also matches, since 0 + 0 = 0.
                if (this.currentFirstVisibleItem + this.currentVisibleItemCount == archivedRequests.size()) {
                    loadArchivedTransactions();
                }
            }
        }
    }
}
