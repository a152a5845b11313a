/*
 * Shows the selected device's call history in three tabs and reloads them from two sources. At
 * creation, after SyncRunner succeeds, CallHistorySync runs with this activity as its
 * NodeSyncListener. A save start shows the wait dialog, and a data change reloads the current tab
 * and hides the dialog. The SyncListener, registered only between onResume and onPause, syncs
 * again on each refresh, reloads every CallHistoryFragment the fragment manager holds, and shows
 * or hides an offline dialog on connection changes. onDestroy cancels the sync for this activity.
 */
package com.pelrelio.parent.calls;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.CallHistorySync;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Call history of the selected device in three tabs: all calls, all but outgoing, outgoing.
 * CallHistorySync stores the calls the child's device keeps; each new snapshot reloads the shown
 * tab, which registers itself through setCurrentFragment.
 */
public class ActivityCallHistory extends AppCompatActivity implements NodeSyncListener, BackKeyListener {

    private CallHistoryPagerAdapter pagerAdapter = null;
    /**
     * Set by whichever tab registers itself. While it is null, a data change only hides the wait
     * dialog.
     */
    private CallHistoryFragment currentFragment = null;
    /**
     * Made only when syncManager exists; otherwise every call on it throws inside a try block and
     * does nothing.
     */
    private WaitDialog dialogHelper;
    private WaitDialog2 offlineDialog = null;
    private SyncManager syncManager = null;
    private TextView statusText;
    /**
     * True only between onResume and onPause; the listener ignores connection changes outside that
     * window.
     */
    private boolean resumed = false;

    public void setCurrentFragment(CallHistoryFragment _currentFragment) {
        currentFragment = _currentFragment;
    }

    @Override
    public void onSaveStarted() {
        try {
            dialogHelper.showWait();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDataChanged() {
        try {
            if (currentFragment != null) {
                currentFragment.reloadCallsOnUi();
            }
            // Hidden even when no tab is registered, so the wait dialog does not stay up after the
            // data arrives.
            dialogHelper.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveFinished() {
        try {
            dialogHelper.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSyncCancelled() {
        // A cancelled sync ends the wait the same way a finished save does.
        onSaveFinished();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = SyncManager.getInstance(this);
        // Built before the syncManager check, so onPause and onResume can reach it even when the
        // screen has no layout.
        offlineDialog = new WaitDialog2(this, this);
        // Without a session the activity shows nothing and starts no sync.
        if (syncManager != null) {
            setContentView(R.layout.activity_historial_llamadas);
            dialogHelper = new WaitDialog(this, this);
            statusText = ToolbarHelper.buildToolbarBar((Toolbar) findViewById(R.id.toolbar), this, getString(R.string.historiallamad), helpListener);
            refreshStatus();
            ViewPager viewPager = findViewById(R.id.viewpager);
            pagerAdapter = new CallHistoryPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(new PlainCallListFragment(), getString(R.string.todas));
            pagerAdapter.addFragment(new IncomingCallsFragment(), getString(R.string.entrantes));
            pagerAdapter.addFragment(new OutgoingCallsFragment(), getString(R.string.salientes));
            // With three pages, a limit of 2 keeps every tab's view alive, so swiping between tabs
            // does not rebuild a list.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(pagerAdapter);
            ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
            // The first sync passes true, while the sync on each refresh passes false; both pass
            // this activity as the listener.
            SyncRunner.run(this, new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    CallHistorySync.sync(ActivityCallHistory.this, DeviceManager.SELECTED, true, ActivityCallHistory.this);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled before the wait dialog is hidden. That hide call sits in a try block because
        // dialogHelper is null when onCreate returned early.
        CallHistorySync.cancel(this);
        try {
            dialogHelper.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
            offlineDialog.hide(true);
            // Removed while paused, so refreshes do not start syncs through this listener;
            // onResume adds it back.
            syncManager.removeListener(syncListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            ToolbarHelper.fixToolbarWidth(this);
            // Checked directly because connection changes during the pause never reached the
            // listener.
            if (!NetworkMonitor.isOnline(this)) {
                offlineDialog.show();
            }
            syncManager.addListener(syncListener);
        } catch (Exception e) {
        }
    }

    private void refreshStatus() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            ToolbarHelper.setStatusText(this, statusText, settings.getHijoNombre(DeviceManager.SELECTED), settings.getConectado(DeviceManager.SELECTED));
        } catch (Exception e) {
        }
    }

    SyncListener syncListener = new SyncListener() {

        // Another device was selected: its history is synced and every tab reloads.
        @Override
        public void onRefresh() {
            try {
                refreshStatus();
                new NotificationStore(ActivityCallHistory.this, DeviceManager.SELECTED).showLatest(ActivityCallHistory.this);
                // Syncs the device that is selected now, with this activity again as the
                // NodeSyncListener, so its save and data callbacks drive the wait dialog.
                CallHistorySync.sync(ActivityCallHistory.this, DeviceManager.SELECTED, false, ActivityCallHistory.this);
                // the tabs the fragment manager holds, which after a recreation are not the adapter's
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Every held tab reloads, not only the current one, so tabs that are off
                    // screen show the newly selected device as well.
                    if (fragment instanceof CallHistoryFragment) ((CallHistoryFragment) fragment).reloadCallsOnUi();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {
                // Changes are applied only while resumed; onResume handles the state after a
                // pause.
                if (offlineDialog != null && resumed) {
                    if (!online) {
                        offlineDialog.show();
                    } else {
                        offlineDialog.hide(true);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {

        @Override
        public void onTitleClick() {
            // Shows the call-history help array, and tapping the overlay triggers nothing further.
            ToolbarHelper.showPopup(ActivityCallHistory.this, 64, R.array.help_callhistory, new HelpOverlay.OnOverlayTapListener() {
                @Override
                public void onTapped(HelpOverlay helpOverlay) {
                }
            });
        }

        @Override
        public void onInfoClick() {
            DevicesDialog devicesDialog = new DevicesDialog(ActivityCallHistory.this);
            // Shown only when the devices dialog reports that it can be.
            if (devicesDialog.canShow()) {
                devicesDialog.show();
            }
        }
    };

    /**
     * Only the shown page is resumed, so the shown tab is the one registered as current.
     */
    class CallHistoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * addFragment fills fragments and titles in the same order, so index i of one matches
         * index i of the other. getCount reads only fragments.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public CallHistoryPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Called three times in onCreate before setAdapter. getCount follows this list, so a tab
         * added after the adapter is set needs notifyDataSetChanged.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
