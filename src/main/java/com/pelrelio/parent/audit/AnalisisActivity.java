/*
 * Shows three analysis tab pages for the selected device in a ViewPager. Once SyncRunner succeeds,
 * a wait dialog goes up, BrowsingHistoryWatcher and AppListSync both start with this activity as
 * listener, and IconCache is resumed. The NodeSyncListener callbacks then raise or drop the
 * dialog, and onDataChanged reloads the HistoryListFragment pages. Between onResume and onPause, a
 * SyncListener on SyncManager refreshes the title, shows the latest notification, restarts both
 * watches, reloads those pages and toggles the offline dialog. onDestroy cancels icon loads, hides
 * the dialog and releases both watches.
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
import com.pelrelio.sync.IconCache;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.AppListSync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.BrowsingHistoryWatcher;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class AnalisisActivity extends AppCompatActivity

                              implements NodeSyncListener,

                                         BackKeyListener
{

	private WaitDialog loader = null ;
	private WaitDialog2 offlineDialog = null ;
	private SyncManager syncManager = null ;
	/**
	 * Becomes true in onResume; connection changes only reach the offline dialog after that.
	 */
	private boolean resumed = false ;
	private Toolbar toolbar;
	private TextView titleView;
	private ViewPager viewPager;
	private TabLayout tabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout and loader are only set when a SyncManager exists. The try blocks around
		// later uses absorb the null loader otherwise.
		syncManager = SyncManager.getInstance(this);
		// Built before the SyncManager check, so onResume can show it even when no layout was set.
		offlineDialog = new WaitDialog2(this, this);

		if (syncManager != null) {

			setContentView(R.layout.activity_analisis2);

			findViewById(R.id.baseLayout);

			toolbar = findViewById(R.id.toolbar);
			loader = new WaitDialog(this, this);

			titleView = ToolbarHelper.buildToolbarBar(toolbar, this, getString(R.string.analisis), helpListener);
			updateTitle();

			viewPager = findViewById(R.id.viewpager);
			// With three pages, a limit of 3 keeps every page attached whichever tab is shown.
			viewPager.setOffscreenPageLimit(3);
			setupViewPager(viewPager);

			tabLayout = findViewById(R.id.tabs);
			tabLayout.setupWithViewPager(viewPager);

			// Each tab view sits inside the TabLayout's first child and gets 15 px side margins, a
			// pixel value whose physical size depends on screen density.
			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
				View tabView = vg.getChildAt(i);
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
				p.setMargins(15, 0, 15, 0);
				tabView.requestLayout();
			}

			SyncRunner.run(this, new SyncCallback(){

                public boolean onError () { return false ; }
                public void onSuccess () {

                    // The wait dialog stays up until one of the NodeSyncListener callbacks calls
                    // hideWait.
                    loader.showWait();
                    BrowsingHistoryWatcher.watch(AnalisisActivity.this, DeviceManager.SELECTED, true, AnalisisActivity.this);
                    // Top apps names the apps from the child's app list.
                    AppListSync.addListener(AnalisisActivity.this, DeviceManager.SELECTED, true, AnalisisActivity.this);

                    // Pairs with IconCache.cancelAll in onDestroy.
                    IconCache.resume();

                }

            });

		}

	}

	/**
	 * Tab order follows the addFragment calls: DomainAnalysisFragment, TopAppsFragment and
	 * TopSearchesFragment at positions 0 to 2.
	 */
	private void setupViewPager(ViewPager viewPager) {

	    TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new DomainAnalysisFragment(), getString(R.string.topsitios));
        adapter.addFragment(new TopAppsFragment(), getString(R.string.topapps));
        adapter.addFragment(new TopSearchesFragment(), getString(R.string.topbusquedas));

        viewPager.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {

            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);

            // Save and load are hidden; the other items in menu_main keep the visibility the menu
            // resource gives them.
            menu.findItem(R.id.mnuGuardar).setVisible(false);
            menu.findItem(R.id.mnuCargar).setVisible(false);

        } catch (Exception e) {}

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Separate try, so a failure here does not skip hiding the dialog and releasing
        // BrowsingHistoryWatcher.
        try { IconCache.cancelAll(); } catch (Exception e) {}

        try {
            loader.hideWait(true);
            BrowsingHistoryWatcher.release(this);
            AppListSync.removeListener(this);
        } catch (Exception e) {}

    }

    /**
     * Load is consumed with no action; everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            int id = item.getItemId();
            if (id == R.id.mnuCargar) { return true ; }

        } catch (Exception e) {}

        return super.onOptionsItemSelected(item);

    }

    SyncListener refreshListener = new SyncListener(){

        // Repeats the start-up work with both watch flags false, then reloads the pages.
        public void onRefresh() {

            try {

                updateTitle();

                new NotificationStore(AnalisisActivity.this, DeviceManager.SELECTED).showLatest(AnalisisActivity.this);
                BrowsingHistoryWatcher.watch(AnalisisActivity.this, DeviceManager.SELECTED, false, AnalisisActivity.this);
                AppListSync.addListener(AnalisisActivity.this, DeviceManager.SELECTED, false, AnalisisActivity.this);

                refreshFragments ();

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

    /**
     * Walks the fragment manager's list, which after a recreation holds the restored pages rather
     * than new adapter copies; pages that are not HistoryListFragment instances are skipped. It
     * has no try block of its own, so both callers wrap it.
     */
    public void refreshFragments () {
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof HistoryListFragment)
                ((HistoryListFragment) fragment).reloadIfResumed();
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
            // Offline at resume shows the no-connection dialog; onConnectionChanged hides it again.
            if (! NetworkMonitor.isOnline (this))
                offlineDialog.show();

            syncManager.addListener(refreshListener);

        } catch (Exception e) {}

	}

    /**
     * Closes the wait dialog that onSaveStarted opens.
     */
    @Override
    public void onSaveFinished() {
        try { loader.hideWait(true); } catch (Exception e) {}
    }

    @Override
    public void onSaveStarted() {
        try { loader.showWait(); } catch (Exception e) {}
    }

    @Override
    public void onSyncCancelled() {
        try { loader.hideWait(true); } catch (Exception e) {}
    }

    @Override
    public void onDataChanged() {
        // New history: every tab is computed again, then the wait dialog goes.
        try { refreshFragments(); } catch (Exception e) {}
        try { loader.hideWait(true); } catch (Exception e) {}
    }

    /**
     * Back always ends the activity, after the superclass has handled it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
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

    /**
     * A title tap opens the audit help popup with a tap listener that does nothing; an info tap
     * opens DevicesDialog only when canShow allows it.
     */
    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {

        @Override
        public void onTitleClick() {

            try {

                ToolbarHelper.showPopup(AnalisisActivity.this, 64, R.array.help_audit,

                        new HelpOverlay.OnOverlayTapListener() {
                            public void onTapped (HelpOverlay overlay) { }
                        });

            } catch (Exception e) {}

        }

        @Override
        public void onInfoClick() {

            try {

                DevicesDialog dialog = new DevicesDialog(AnalisisActivity.this);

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
     * Same parallel page and title lists as the history screen's adapter, but built with the
     * one-argument constructor, whose legacy behavior resumes off-screen pages too instead of only
     * the current one.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();



        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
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

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Returns the stored instance; it is only called for a page the fragment manager does
            // not already hold.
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

}
