/*
 * Runs the driver's main screen. It has three swipeable order pages (urgent, preliminary, map)
 * kept in step with action-bar tabs, a side drawer whose first row shows the session's driver
 * details, and an options menu for alerts, logout, zone choice and going busy. In onCreate it
 * binds to BackgroundService and in onDestroy it unbinds; once connected, that service supplies
 * the location manager used for a busy request. A busy request is sent through WebServiceClient
 * and answered in DriverStatusChangeListener, which closes the progress dialog and then shows an
 * error or opens DriverBusyMapActivity. Zones are fetched once and stored on the session, and
 * whether that list is empty decides if the zone menu item is shown.
 */
package zalsaLix.driver;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ee.zalsalix.core.ApiRequest.ApiResponse;
import ee.zalsalix.core.ApiRequest.HttpCallVerb;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zalsaLix.ApiRequest.Objects.DriverBusyStatusResponse;
import zalsaLix.ApiRequest.Objects.DriverInfo;
import zalsaLix.ApiRequest.Objects.SetDriverStatusBusyRequest;
import zalsaLix.ApiRequest.Objects.Zone;
import zalsaLix.driver.orders.archive.ArchiveListActivity;
import zalsaLix.driver.orders.map.OrdersMapFragment;
import zalsaLix.driver.orders.preliminary.PreliminaryRequestListFragment;
import zalsaLix.driver.orders.urgent.UrgentRequestListFragment;
import zalsaLix.driver.settings.SettingsActivity;
import zalsaLix.driver.zone.ZoneSelectActivity;
import zalsaLix.driverbooker.WebServiceClient;
import zalsaLix.driverbooker.WebServiceListener;
import zalsaLix.driverbooker.alert.DriverAlertService;
import zalsaLix.driverbooker.api.zone.ZoneApiHelper;
import zalsaLix.driverbooker.error.ErrorHandlingUtil;
import zalsaLix.driverbooker.hub.debug.SignalrDebugActivity;
import zalsaLix.driverbooker.location.LocationUtil;
import zalsaLix.driverbooker.login.LoginService;
import zalsaLix.driverbooker.service.BackgroundService;
import zalsaLix.driverbooker.session.Session;
import zalsaLix.driverbooker.session.SessionUtils;
import zalsaLix.driverbooker.util.ConnectionHelper;

/**
 * Implements TabListener so that tapping a tab moves the ViewPager; the other direction, swiping
 * pages to select a tab, is wired by the page change listener in setupActionBar.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Both titles start as the activity title in onCreate; the drawer toggle puts mTitle back on
     * close and mDrawerTitle on open.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    /**
     * Created in setupActionBar; its getCount decides how many pages exist and how many tabs are
     * added.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    /**
     * Set only in onServiceConnected, and read only while serviceBound is true.
     */
    private BackgroundService backgroundService;
    /**
     * True from onServiceConnected until onServiceDisconnected; changeDriverStatusToBusy checks it
     * before asking the service for location.
     */
    private boolean serviceBound;
    /**
     * Built lazily on the first busy request and reused by every later one.
     */
    private ProgressDialog statusChangeProgressDialog;

    /**
     * Filled once by prepareSideMenuItems; position 0 is always the driver info header, which the
     * adapter draws with its own layout and marks disabled.
     */
    List<SideMenuItem> sideMenuItems = new ArrayList<SideMenuItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Needs the content view set first, because it looks up the pager view by id.
        setupActionBar();
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later,
        // so backgroundService stays null until onServiceConnected runs.
        bindService(new Intent(this, BackgroundService.class), serviceConnection, BIND_AUTO_CREATE);
        mTitle = mDrawerTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The adapter below reads sideMenuItems directly instead of its own storage, so the list
        // is filled here before the adapter is attached.
        prepareSideMenuItems();

        // Built with no items of its own; getCount and getItem are overridden to read
        // sideMenuItems. For non-header rows super.getView is used, which shows each SideMenuItem
        // through its toString.
        ArrayAdapter<SideMenuItem> adapter = new ArrayAdapter<SideMenuItem>(this,
                R.layout.drawer_list_item) {
            // Row views keyed by list position, filled on first display of each position.
            Map<Integer, View> views = new HashMap<Integer, View>();

            public int getCount() {
                return sideMenuItems.size();
            }

            @Override
            public SideMenuItem getItem(int position) {
                return sideMenuItems.get(position);
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                // Only the header at position 0 is disabled, so taps on it reach no listener, and
                // selectItem has no branch for DRIVER_INFO.
                return position != 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView;
                // Each row is built once and kept in this map, and convertView, which may be a row
                // kept for another position, is never reused. The header therefore shows the
                // session values read on its first display, and later balance changes are not
                // redrawn while this adapter lives.
                if (views.containsKey(position)) {
                    rowView = views.get(position);
                } else {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    if (position == 0)
                        rowView = getDriverInfoItemView(inflater);
                    else
                        rowView = super.getView(position, null, parent);
                    views.put(position, rowView);
                }
                return rowView;
            }

            // With no session or no driver info, the inflated layout is returned with its default
            // texts. The balance is written only when present; a current balance of 12.5 shows as
            // "12.5" through Double.toString.
            private View getDriverInfoItemView(LayoutInflater inflater) {
                View rowView = inflater.inflate(R.layout.drawer_driver_info, null);
                Session session = SessionUtils.getSession(MainActivity.this);
                if (session == null) {
                    Log.e("zalsalix/session", "Session is null when populating drawer with driver info");
                } else {
                    DriverInfo driverInfo = session.getDriverInfo();
                    if (driverInfo != null) {
                        ((TextView) rowView.findViewById(R.id.driverName)).setText(String.format("%s %s", driverInfo.FirstName, driverInfo.LastName));
                        ((TextView) rowView.findViewById(R.id.callSign)).setText(driverInfo.CallSign.Name);
                        if (driverInfo.getBalance() != null)
                            ((TextView) rowView.findViewById(R.id.balance)).setText(Double.toString(driverInfo.getBalance().getCurrentBalance()));
                    }
                }
                return rowView;
            }
        };

        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Together with the next call this lets app-icon taps reach onOptionsItemSelected, where
        // the drawer toggle handles them.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Draws the drawer icon in place of the Up caret and swaps the title on open and close. It
        // works only once registered as the drawer listener at the end of onCreate and synced in
        // onPostCreate.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                0,  /* "open drawer" description for accessibility */
                0  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                // creates call to onPrepareOptionsMenu() 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                // creates call to onPrepareOptionsMenu() 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Builds the drawer in this order: header, optional add credit, archive, settings, logout,
     * SignalR debug. Add credit appears only when the session has driver info with a non-empty
     * payment gateway list. With no session there are five entries, and with one gateway there are
     * six. It runs only from onCreate, so the menu reflects the session as it was at creation.
     */
    private void prepareSideMenuItems() {
        sideMenuItems.add(new SideMenuItem(SideMenuAction.DRIVER_INFO, getString(R.string.driver)));

        Session session = SessionUtils.getSession(this);
        boolean shouldShowAddCredit;
        if (session == null || session.getDriverInfo() == null)
            shouldShowAddCredit = false;
        else {
            DriverInfo driverInfo = session.getDriverInfo();
            shouldShowAddCredit = driverInfo.getPaymentGateways() != null && !driverInfo.getPaymentGateways().isEmpty();
        }
        if (shouldShowAddCredit)
            sideMenuItems.add(new SideMenuItem(SideMenuAction.ADD_CREDIT, getString(R.string.addCredit)));
        sideMenuItems.add(new SideMenuItem(SideMenuAction.ARCHIVE, getString(R.string.archive)));
        sideMenuItems.add(new SideMenuItem(SideMenuAction.SETTINGS, getString(R.string.settings)));
        sideMenuItems.add(new SideMenuItem(SideMenuAction.LOGOUT, getString(R.string.logout)));
        sideMenuItems.add(new SideMenuItem(SideMenuAction.SIGNALR_DEBUG, "SignalR Debug"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not the service has connected.
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The zone item is inflated first, so loadZones can find it and hide it.
        getMenuInflater().inflate(R.menu.main, menu);
        loadZones(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menu can be rebuilt whenever the drawer toggle invalidates it. Zones are requested only
     * while the session has none stored; once a response stores them, later rebuilds use the
     * stored list.
     */
    private void loadZones(final Menu menu) {
        Session session = SessionUtils.getSession(this);
        if (session == null)
            Log.e("zalsalix/session", "Session is null when loading zones");
        else {
            if (session.getZones() == null)
                ZoneApiHelper.getAvailableZones(getString(R.string.ApiUrl), new AvailableZonesWebServiceListener(menu, session), this);
            else
                toggleZoneMenuItemVisibility(menu, session.getZones());
        }
    }

    /**
     * Shows the zone item only when at least one zone is available; an empty list hides it.
     */
    private void toggleZoneMenuItemVisibility(Menu menu, List<Zone> availableZones) {
        menu.findItem(R.id.action_select_zone).setVisible(!availableZones.isEmpty());
    }

    /**
     * Stores the fetched zones on the session and updates the menu it was created with. A null
     * response body is stored as an empty list, so the session still counts as loaded and the zone
     * item is hidden.
     */
    private class AvailableZonesWebServiceListener implements WebServiceListener<Zone[]> {
        private Menu menu;
        private final Session session;

        public AvailableZonesWebServiceListener(Menu menu, Session session) {
            this.menu = menu;
            this.session = session;
        }

        @Override
        public void onApiRequestActionComplete(ApiResponse<Zone[]> response) {
            List<Zone> availableZones;
            if (response.responseObject == null)
                availableZones = Collections.emptyList();
            else
                availableZones = Arrays.asList(response.responseObject);
            session.setZones(availableZones);
            toggleZoneMenuItemVisibility(menu, availableZones);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so each of the four ids handled below reports the event as consumed; any
        // other id takes the result from super.
        boolean wasHandled = true;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            // Handle your other action bar items...
            switch (item.getItemId()) {
                // Sends an alert for the session user; nothing is sent when there is no session.
                case R.id.action_driver_alert:
                    sendDriverAlert();
                    break;
                // The menu logout and the drawer logout both go through logout(), which also
                // finishes this activity.
                case R.id.logout:
                    logout();
                    break;
                case R.id.change_status_to_busy:
                    changeDriverStatusToBusy();
                    break;
                case R.id.action_select_zone:
                    // Zone choice happens in its own activity; this screen does not wait for a
                    // result.
                    Intent intent = new Intent(this, ZoneSelectActivity.class);
                    startActivity(intent);
                    break;
                default:
                    wasHandled = super.onOptionsItemSelected(item);
            }

        }
        return wasHandled;
    }

    /**
     * Hands the session user id and the application context to DriverAlertService. A missing
     * session is only logged.
     */
    private void sendDriverAlert() {
        Session session = SessionUtils.getSession(this);
        if (session == null)
            Log.e("zalsalix/session", "Session is null when trying to send driver alert");
        else {
            DriverAlertService alertService = new DriverAlertService();
            alertService.sendAlert(session.getUserId(), getApplicationContext());
        }
    }

    /**
     * Carries out a drawer choice and then closes the drawer. DRIVER_INFO has no branch, so it
     * would only close the drawer.
     */
    private void selectItem(SideMenuItem item) {
        switch (item.action) {
            case ADD_CREDIT:
                Session session = SessionUtils.getSession(this);
                if (session == null) {
                    Log.e("zalsalix/session", "Session is null when trying to add credit");
                    // Returning here skips closing the drawer below, so it stays open when there
                    // is no session.
                    return;
                }
                // The user id is passed as a string, so MessageFormat inserts it as plain text; an
                // id of 1234 stays "1234" instead of being formatted as a number like "1,234". The
                // resulting URL is opened with ACTION_VIEW.
                String url = MessageFormat.format(getString(R.string.paymentUrl), String.valueOf(session.getUserId()));
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case ARCHIVE:
                startActivity(new Intent(this, ArchiveListActivity.class));
                break;
            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case LOGOUT:
                logout();
                break;
            case SIGNALR_DEBUG:
                startActivity(new Intent(this, SignalrDebugActivity.class));
                break;
        }
        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab index equals page index, because setupActionBar adds one tab per page in page order.
        mViewPager.setCurrentItem(tab.getPosition());

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Returned by SectionsPagerAdapter only for positions 3 and up, which getCount never reaches.
     * It shows the one-based section number that newInstance stores in its arguments.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    /**
     * Supplies the three order pages. As a FragmentPagerAdapter it calls getItem only when no
     * fragment is already kept for that position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Each page fragment is given the action-bar tab at the same position through setTab.
            ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
            switch (position) {
                case 0:
                    fragment = new UrgentRequestListFragment().setTab(tab);
                    break;
                case 1:
                    fragment = new PreliminaryRequestListFragment().setTab(tab);
                    break;
                case 2:
                    fragment = new OrdersMapFragment().setTab(tab);
                    break;
                default:
                    fragment = PlaceholderFragment.newInstance(position + 1);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three, which matches the three cases in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each title formats its label resource with "..." as argument {0} and upper-cases it
            // in the default locale. A pattern like "Orders ({0})" would become "ORDERS (...)".
            // Positions past 2 return null.
            String title = null;
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    title = MessageFormat.format(getString(R.string.label_orders_tab), "...").toUpperCase(l);
                    break;
                case 1:
                    title = MessageFormat.format(getString(R.string.label_later_tab), "...").toUpperCase(l);
                    break;
                case 2:
                    title = MessageFormat.format(getString(R.string.label_orders_map_tab), "...").toUpperCase(l);
                    break;
            }
            return title;
        }
    }


    /**
     * Sets tab navigation and links the pager and the tabs both ways. Swiping a page selects the
     * matching tab, and tapping a tab moves the pager.
     */
    public void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // mViewPager must be assigned before the loop below: adding the first tab selects it, and
        // onTabSelected then calls setCurrentItem on the pager.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {

            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
    }

    /**
     * getItemAtPosition goes through the adapter's getItem, so the result is the SideMenuItem at
     * that index of sideMenuItems.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            SideMenuItem item = (SideMenuItem) parent.getItemAtPosition(position);
            selectItem(item);
        }
    }

    /**
     * Checks the network first and shows a toast without opening the dialog when offline.
     * Otherwise it shows the dialog, reads a location, and posts the busy request. The dialog is
     * dismissed either here, when there is no session, or by DriverStatusChangeListener.
     */
    private void changeDriverStatusToBusy() {
        if (!ConnectionHelper.isNetworkConnected(this)) {
            Toast.makeText(MainActivity.this, "No internet connection", Toast.LENGTH_LONG).show();
            return;
        }

        if (statusChangeProgressDialog == null) {
            initStatusChangeProgressDialog();
        }
        statusChangeProgressDialog.show();

        Location lastKnownLocation = null;
        if (serviceBound) {
            lastKnownLocation = LocationUtil.getLastKnownLocation(backgroundService.getLocationManager());
        }
        // If the service has not connected or has no fix, both coordinates are sent as 0.0 and the
        // request still goes out.
        double latitude = lastKnownLocation == null ? 0.0 : lastKnownLocation.getLatitude();
        double longitude = lastKnownLocation == null ? 0.0 : lastKnownLocation.getLongitude();

        Session session = SessionUtils.getSession(this);
        if (session == null) {
            Log.e("zalsalix/session", "Session is null when changing driver status to busy");
            statusChangeProgressDialog.dismiss();
        } else {
            SetDriverStatusBusyRequest request = new SetDriverStatusBusyRequest(session.getToken(), session.getUserId(), longitude, latitude);
            WebServiceClient<SetDriverStatusBusyRequest, DriverBusyStatusResponse> httpClient =
                    new WebServiceClient<SetDriverStatusBusyRequest, DriverBusyStatusResponse>
                            (new DriverStatusChangeListener(), request, HttpCallVerb.POST, DriverBusyStatusResponse.class);
            // The endpoint name is appended to ApiUrl with no separator, so any trailing slash
            // comes from that resource.
            httpClient.execute(getResources().getString(R.string.ApiUrl) + "DriverPickupClientFromOutside");
        }
    }

    private void initStatusChangeProgressDialog() {
        statusChangeProgressDialog = new ProgressDialog(this);
        statusChangeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        statusChangeProgressDialog.setMessage(getString(R.string.msg_status_change));
        statusChangeProgressDialog.setIndeterminate(true);
        // Not cancelable: the dialog closes only when DriverStatusChangeListener dismisses it once
        // the request completes, or at once when there is no session to send it with.
        statusChangeProgressDialog.setCancelable(false);
    }

    /**
     * Receives the busy request result: on failure it shows a short toast with the localized
     * error, and on success it opens the busy map screen.
     */
    private class DriverStatusChangeListener implements WebServiceListener<DriverBusyStatusResponse> {
        @Override
        public void onApiRequestActionComplete(ApiResponse<DriverBusyStatusResponse> response) {
            // The dialog is dismissed first, so it closes on success and on error alike.
            MainActivity.this.statusChangeProgressDialog.dismiss();
            if (!response.isSuccessful()) {
                Toast t = Toast.makeText(MainActivity.this, ErrorHandlingUtil.localize(response.getError(), MainActivity.this), Toast.LENGTH_SHORT);
                t.show();
            } else {
                Intent intent = new Intent(MainActivity.this, DriverBusyMapActivity.class);
                // DriverBusyMapActivity receives the booking from the response under the extra key
                // "bookingTransactionId".
                intent.putExtra("bookingTransactionId", response.responseObject.getBookingTransactionId());
                startActivity(intent);
            }
        }
    }

    /**
     * Tracks the binding made in onCreate: connecting stores the service and sets serviceBound,
     * and disconnecting only clears the flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's own binder type, which gives direct access to
            // the BackgroundService instance.
            BackgroundService.BackgroundServiceBinder binder = (BackgroundService.BackgroundServiceBinder) service;
            backgroundService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // backgroundService keeps its old reference, but changeDriverStatusToBusy does not
            // read it while the flag is false.
            serviceBound = false;
        }
    };

    private void logout() {
        // After logging out through LoginService, this activity finishes itself, since back does
        // nothing here.
        LoginService.logout(this, false);
        this.finish();
    }

    /**
     * DRIVER_INFO marks only the header row; the other values map to the branches of selectItem.
     */
    private enum SideMenuAction {DRIVER_INFO, ADD_CREDIT, ARCHIVE, SETTINGS, LOGOUT, SIGNALR_DEBUG}

    /**
     * Pairs a drawer action with its label; toString returns the label, and the ArrayAdapter shows
     * it as the row text.
     */
    private class SideMenuItem {
        private SideMenuAction action;
        private String text;

        private SideMenuItem(SideMenuAction action, String text) {
            this.action = action;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
