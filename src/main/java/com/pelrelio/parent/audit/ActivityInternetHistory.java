/*
 * Shows the selected device's browsing history in a two-tab pager and keeps it current. Once
 * SyncRunner succeeds, a wait dialog goes up and BrowsingHistoryWatcher starts with this activity
 * as its NodeSyncListener. The save and data callbacks raise or drop the dialog, and onDataChanged
 * reloads the fragment registered through setFragment. Between onResume and onPause, a
 * SyncListener on SyncManager refreshes the title, shows the latest notification, restarts the
 * watch and reloads the HistoryListFragment pages, and toggles the offline dialog on connection
 * changes. onDestroy hides the dialog and releases the watcher.
 */
package com.pelrelio.parent.audit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.BrowsingHistoryWatcher;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityInternetHistory extends AppCompatActivity implements NodeSyncListener, BackKeyListener {

    private HistoryListFragment fragment = null ;
    private Toolbar toolbar;
    private TextView titleView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private WaitDialog loader = null ;
    private WaitDialog2 offlineDialog = null ;
    /**
     * Set in onResume; onConnectionChanged only toggles the offline dialog once this is true.
     */
    private boolean resumed = false ;
    private SyncManager syncManager = null ;

    /**
     * Holds the two tab fragments built in setupViewPager.
     */
    TabPagerAdapter pagerAdapter = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is only built when a SyncManager exists. Otherwise the views and loader
        // stay null, and the try blocks around their later uses absorb that.
        syncManager = SyncManager.getInstance(this);
        // Created before the SyncManager check, so onResume can show it even when the layout was
        // never built.
        offlineDialog = new WaitDialog2(this, this);

        if (syncManager != null) {

            setContentView(R.layout.activity_historial_internet);

            findViewById(R.id.baseLayout);

            toolbar = findViewById(R.id.toolbar);
            loader = new WaitDialog(this, this);
            titleView = ToolbarHelper.buildToolbarBar(toolbar, this, getString(R.string.historialinternet), helpListener);
            updateTitle();

            viewPager = findViewById(R.id.viewpager);
            // With two pages, a limit of 3 keeps both fragments attached whichever tab is shown.
            viewPager.setOffscreenPageLimit(3);
            setupViewPager(viewPager);

            tabLayout = findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);

            // Each tab view is a child of the TabLayout's first child and gets 15 px margins on
            // its left and right; setMargins takes pixels, so the gap's physical size changes with
            // screen density.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                View tabView = vg.getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                p.setMargins(15, 0, 15, 0);
                tabView.requestLayout();
            }

            // The wait dialog shown here is dismissed by the NodeSyncListener callbacks below, which
            // all call hideWait.
            SyncRunner.run(this, new SyncCallback(){
                public boolean onError () { return false ; }
                public void onSuccess () {

                    loader.showWait();
                    BrowsingHistoryWatcher.watch(ActivityInternetHistory.this, DeviceManager.SELECTED, true, ActivityInternetHistory.this);
                }
            });

        }

    }

    /**
     * Tab order follows the addFragment calls: AllHistoryFragment at position 0,
     * FilterListFragment at 1.
     */
    private void setupViewPager(ViewPager viewPager) {

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new AllHistoryFragment(), getString(R.string.todo));
        pagerAdapter.addFragment(new FilterListFragment(), getString(R.string.bloqueadas2));

        viewPager.setAdapter(pagerAdapter);

    }

    /**
     * Closes the wait dialog that onSaveStarted opens.
     */
    @Override
    public void onSaveFinished() {
        try { loader.hideWait(true); } catch (Exception e) {}
    }

    /**
     * Target of onDataChanged; stays null until a fragment registers itself.
     */
    public void setFragment (HistoryListFragment fragment) { this.fragment = fragment ; }

    @Override
    public void onSaveStarted() {
        try { loader.showWait(); } catch (Exception e) {}
    }

    /**
     * The three items are inflated and then hidden, so the action bar shows none of them; the
     * history item is then handed to onHistoryItemClicked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hist_internet, menu);
        menu.findItem(R.id.mnuGuardar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        MenuItem item = menu.findItem(R.id.mnuHistorial).setVisible(false);

        onHistoryItemClicked(item);
        return true;

    }

    /**
     * Hides the wait dialog, then stops the history watch started in onCreate and restarted on
     * each refresh; both steps share one try block.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy() ;

        try {
            loader.hideWait(true);
            BrowsingHistoryWatcher.release(this);
        } catch (Exception e) {}

    }

    public void onHistoryItemClicked (MenuItem item) {}


    /**
     * The load and history items are consumed with no action; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.mnuCargar) { return true ; }
        else if (id == R.id.mnuHistorial) { return true ; }

        return super.onOptionsItemSelected(item);
    }

    SyncListener refreshListener = new SyncListener(){

        // A refresh repeats the start-up work with the watch flag false, then reloads the tab
        // pages the fragment manager holds.
        public void onRefresh() {

            try {

                updateTitle();

                new NotificationStore(ActivityInternetHistory.this, DeviceManager.SELECTED).showLatest(ActivityInternetHistory.this);
                BrowsingHistoryWatcher.watch(ActivityInternetHistory.this, DeviceManager.SELECTED, false, ActivityInternetHistory.this);

                refreshFragments();

            } catch (Exception e) {}

        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {

                if (offlineDialog != null && resumed) {

                    if (! online)
                        offlineDialog.show();
                    else
                        offlineDialog.hide(true);

                }

            } catch (Exception e) {}
        }
    };

    @Override
    public void onSyncCancelled() {
        try { loader.hideWait(true); } catch (Exception e) {}
    }

    /**
     * Reloads only the fragment registered through setFragment, not every tab; the second try
     * block hides the wait dialog even when that reload throws.
     */
    @Override
    public void onDataChanged() {

        try {

            if (fragment != null)
                fragment.reloadIfResumed();

        } catch (Exception e) {}

        try { loader.hideWait(true); } catch (Exception e) {}

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume.
        try { syncManager.removeListener(refreshListener); } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            resumed = true ;

            ToolbarHelper.fixToolbarWidth(this);
            // Offline at resume shows the no-connection dialog; it is hidden again through
            // onConnectionChanged.
            if (! NetworkMonitor.isOnline (this))
                offlineDialog.show();

            syncManager.addListener(refreshListener);

        } catch (Exception e) {}

    }

    /**
     * Reads the selected device's name and connection flag from AppSettings and hands both to
     * ToolbarHelper for the title view.
     */
    private void updateTitle () {

        try {

            String deviceId = DeviceManager.SELECTED;
            AppSettings appSettings = AppSettings.getInstance(this);
            String deviceName = appSettings.getHijoNombre(deviceId);
            boolean connected = appSettings.getConectado(deviceId);

            ToolbarHelper.setStatusText(this, titleView, deviceName, connected);

        } catch (Exception e) {}

    }

    private void refreshFragments () {

        try {

            // The tabs the fragment manager holds: after a recreation it restores its own, not the
            // adapter's new copies.
            for (Fragment page : getSupportFragmentManager().getFragments())
                if (page instanceof HistoryListFragment)
                    ((HistoryListFragment) page).reloadIfResumed();

        } catch (Exception e) {}

    }

    /**
     * A title tap opens this screen's help popup with a tap listener that does nothing; an info
     * tap opens DevicesDialog only when canShow allows it.
     */
    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {

        @Override
        public void onTitleClick() {

            try {

                ToolbarHelper.showPopup(ActivityInternetHistory.this, 64, R.array.help_internethistory,

                        new HelpOverlay.OnOverlayTapListener() {
                            public void onTapped (HelpOverlay overlay) { }
                        });

            } catch (Exception e) {}

        }

        @Override
        public void onInfoClick() {

            try {

                DevicesDialog dialog = new DevicesDialog(ActivityInternetHistory.this);

                if (dialog.canShow())
                    dialog.show();

            } catch (Exception e) {}

        }

    };

    /**
     * Finishes the activity and reports the back request as handled by returning true.
     */
    public boolean onBackRequested() {
        finish();
        return true;
    }

    /**
     * Two parallel lists: index i holds a page and its title, and addFragment appends to both so
     * they stay the same length. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on
     * screen reaches RESUMED; the others stop at STARTED.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();


        public TabPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Returns the stored instance; FragmentPagerAdapter calls this only for a page the
         * fragment manager does not already hold, which is why refreshFragments walks the
         * manager's list.
         */
        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

    }

    /**
     * Leaving during a wait closes the whole activity.
     */
    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    /**
     * Back always ends the activity, after the superclass has handled it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
