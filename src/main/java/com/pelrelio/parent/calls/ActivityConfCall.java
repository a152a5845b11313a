/*
 * Shows the allowed and blocked call lists of the selected device for one direction, chosen by the
 * integer extra "kind": 1 means outgoing and any other value means incoming. onCreate picks the
 * layout, builds a two-page tabbed ViewPager and starts an initial incoming and outgoing call sync
 * through SyncRunner. The activity passes itself as the NodeSyncListener of those syncs, so their
 * callbacks open and close the wait dialog and reload the current page. While resumed,
 * syncListener on the shared SyncManager refreshes the status, reruns the syncs and reloads the
 * pages, and shows an offline dialog when the connection drops.
 */
package com.pelrelio.parent.calls;

import android.graphics.drawable.Drawable;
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
import com.pelrelio.sync.ConfCallSync;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.IncomingCallSync;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.OutgoingCallSync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements NodeSyncListener so it can be handed to the call sync classes, and BackKeyListener,
 * whose onBackPressedWhileWaiting closes the screen; the activity is passed as the second argument
 * to both wait dialogs.
 */
public class ActivityConfCall extends AppCompatActivity implements NodeSyncListener, BackKeyListener {

    /**
     * Static, so it outlives this instance; each onCreate that gets past the SyncManager check
     * replaces it with the new pager.
     */
    public static ViewPager viewPager;

    private ConfCallPagerAdapter pagerAdapter = null;
    private TabLayout tabLayout;
    /**
     * 1 selects the outgoing layout, title and fragments; any other value, including the default
     * 0, selects incoming.
     */
    private int callKind;
    /**
     * Set in onCreateOptionsMenu and null before the menu is built, so onBackPressed and
     * onSupportNavigateUp depend on the menu existing.
     */
    private MenuItem saveMenuItem;
    private Drawable saveIcon;
    private Toolbar toolbar;
    private WaitDialog dialogHelper;
    private SyncManager syncManager = null;
    /**
     * Page reloaded by onDataChanged; set from outside through setCurrentFragment and null until
     * then.
     */
    private CallListFragment currentFragment = null;
    private WaitDialog2 offlineDialog = null;
    private TextView statusText;
    /**
     * True only between onResume and onPause; onConnectionChanged checks it so the offline dialog
     * is not opened while the screen is paused.
     */
    private boolean resumed = false;

    @Override
    public void onSyncCancelled() {
        // dialogHelper stays null when onCreate found no SyncManager; the resulting exception,
        // like any other in these callbacks, is swallowed.
        try {
            dialogHelper.hideWait(true);
        } catch (Exception e) {
        }
    }

    public void setSaveIcon(Drawable _icon) {
        saveIcon = _icon;
    }

    public void setCurrentFragment(CallListFragment _currentFragment) {
        currentFragment = _currentFragment;
    }

    @Override
    public void onSaveStarted() {
        try {
            dialogHelper.showWait();
        } catch (Exception e) {
        }
    }

    public void setSaveMenuItem(MenuItem _menuItem) {
        saveMenuItem = _menuItem;
    }

    @Override
    public void onSaveFinished() {
        try {
            dialogHelper.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDataChanged() {
        // If the page reload throws, hideWait is skipped and the wait dialog stays open; with no
        // current page only the dialog is closed.
        try {
            if (currentFragment != null) {
                currentFragment.reloadOnUiThread();
            }
            dialogHelper.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    /**
     * super.onBackPressed finishes the activity first, and the settings write still runs
     * afterwards. Requires onCreateOptionsMenu to have run, since saveMenuItem is null before that.
     * Stores whether the hidden save item is enabled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getSaveMenuItem().isEnabled()) {
            AppSettings.getInstance(ActivityConfCall.this).setDisquetellamadasEnt(true);
        } else {
            AppSettings.getInstance(ActivityConfCall.this).setDisquetellamadasEnt(false);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the direction after recreation; with no saved state callKind keeps its default
        // 0.
        if (savedInstanceState != null) {
            callKind = savedInstanceState.getInt("kind", 0);
        }
        syncManager = SyncManager.getInstance(this);
        offlineDialog = new WaitDialog2(this, this);
        // Without a SyncManager nothing is laid out, so toolbar, dialogHelper, statusText and the
        // pager stay null and later callbacks fail inside their try blocks.
        if (syncManager != null) {
            // The intent extra overrides the saved value; the bundle value is used only as the
            // default when the extra is absent.
            callKind = getIntent().getIntExtra("kind", callKind);
            setContentView(callKind == 1 ? R.layout.conf_salientes : R.layout.conf_entrantes);
            findViewById(R.id.baseLayout);
            toolbar = findViewById(R.id.toolbar);
            dialogHelper = new WaitDialog(this, this);
            AppSettings.getInstance(getApplicationContext());
            // The returned TextView is where refreshStatus writes the device status; helpListener
            // receives title and info taps.
            statusText = ToolbarHelper.buildToolbarBar(toolbar, this, getString(callKind == 1 ? R.string.llamadassalientes : R.string.llamadasentrantes), helpListener);
            refreshStatus();
            setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
            viewPager = findViewById(R.id.viewpager);
            // With only two pages, a limit of 1 keeps both fragments alive while either is shown.
            viewPager.setOffscreenPageLimit(1);
            setupViewPager(viewPager);
            tabLayout = findViewById(R.id.tabs);
            // Must follow setupViewPager so the tabs are created from the adapter's two titles.
            tabLayout.setupWithViewPager(viewPager);
            // getChildAt(0) is the TabLayout's inner strip, whose children are the tab views; each
            // gets 15-pixel left and right margins, since setMargins takes pixels.
            for( int i = 0; i < tabLayout.getTabCount(); i++ ) {
                //noinspection ConstantConditions
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(15, 0, 15, 0);
                tab.requestLayout();
            }
            // Initial load: once SyncRunner reports success, both call lists of the selected
            // device are synced with the flag true and this activity as listener; onError returns
            // false and does nothing else.
            SyncRunner.run(ActivityConfCall.this, new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    IncomingCallSync.sync(ActivityConfCall.this, DeviceManager.SELECTED, true, ActivityConfCall.this);
                    OutgoingCallSync.sync(ActivityConfCall.this, DeviceManager.SELECTED, true, ActivityConfCall.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        // MenuItem.setVisible returns the same item, so the hidden save item itself is stored.
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
        // The same AppSettings flag is read for both call directions; when it is false the item
        // keeps the enabled state it was inflated with.
        if (AppSettings.getInstance(ActivityConfCall.this).getDisqueteLlamadasEnt()) {
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            dialogHelper.hideWait(true);
            // Cancels both call syncs for this activity, the listener the sync calls were given,
            // so no callbacks reach it after destruction.
            IncomingCallSync.cancel(this);
            OutgoingCallSync.cancel(this);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is read but not used; every item goes to the default handling.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The listener is removed here and added again in onResume, so sync refreshes only
            // reach a resumed screen.
            resumed = false;
            offlineDialog.hide(true);
            syncManager.removeListener(syncListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        callKind = savedInstanceState.getInt("kind", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            ToolbarHelper.fixToolbarWidth(this);
            // Shows the offline dialog at once when offline; later changes arrive through
            // syncListener.onConnectionChanged.
            if (!NetworkMonitor.isOnline(this)) {
                offlineDialog.show();
            }
            syncManager.addListener(syncListener);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so callKind survives recreation and onCreate or
        // onRestoreInstanceState can read it back.
        outState.putInt("kind", callKind);
        super.onSaveInstanceState(outState);
    }

    /**
     * Makes the same settings write as onBackPressed and has the same need for saveMenuItem to be set.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSaveMenuItem().isEnabled()) {
            AppSettings.getInstance(ActivityConfCall.this).setDisquetellamadasEnt(true);
        } else {
            AppSettings.getInstance(ActivityConfCall.this).setDisquetellamadasEnt(false);
        }
        finish();
        return true;
    }

    public MenuItem getSaveMenuItem() {
        return saveMenuItem;
    }

    public Drawable getSaveIcon() {
        return saveIcon;
    }

    /**
     * Pages must be added before setAdapter; position 0 is the allowed list and position 1 the
     * blocked list for the chosen direction.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new ConfCallPagerAdapter(getSupportFragmentManager());
        if (callKind != 1) {
            pagerAdapter.addFragment(new IncomingAllowedFragment(), getString(R.string.permitidas));
            pagerAdapter.addFragment(new IncomingBlockedFragment(), getString(R.string.bloqueadas));
        } else {
            pagerAdapter.addFragment(new OutgoingAllowedFragment(), getString(R.string.permitidas));
            pagerAdapter.addFragment(new OutgoingBlockedFragment(), getString(R.string.bloqueadas));
        }
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Puts the selected device's name and connection flag from AppSettings into the toolbar status
     * text; on any failure the text stays as it was.
     */
    private void refreshStatus() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            String deviceName = settings.getHijoNombre(DeviceManager.SELECTED);
            boolean connected = settings.getConectado(DeviceManager.SELECTED);
            ToolbarHelper.setStatusText(this, statusText, deviceName, connected);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the CallListFragment pages the fragment manager holds, which after a recreation are
     * not the adapter's own instances. A failed reload ends the loop for the remaining pages.
     */
    private void refreshFragments() {
        try {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CallListFragment) ((CallListFragment) fragment).reloadOnUiThread();
            }
        } catch (Exception e) {
        }
    }

    SyncListener syncListener = new SyncListener() {


        @Override
        public void onRefresh() {
            // Order: status text, conference-call sync, latest notification, incoming and outgoing
            // call syncs with the flag false (unlike the initial load), then page reloads; an
            // exception at any step skips all later steps.
            try {
                refreshStatus();
                ConfCallSync.sync(ActivityConfCall.this, DeviceManager.SELECTED, false, ActivityConfCall.this);
                new NotificationStore(ActivityConfCall.this, DeviceManager.SELECTED).showLatest(ActivityConfCall.this);
                IncomingCallSync.sync(ActivityConfCall.this, DeviceManager.SELECTED, false, ActivityConfCall.this);
                OutgoingCallSync.sync(ActivityConfCall.this, DeviceManager.SELECTED, false, ActivityConfCall.this);
                refreshFragments();
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {
                // Ignored while paused or before the dialog exists; otherwise the dialog follows
                // the online state.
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
            try {
                // Shows the help entries of R.array.help_confcall; the tap callback does nothing.
                ToolbarHelper.showPopup(ActivityConfCall.this, 64, R.array.help_confcall, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay helpOverlay) {
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                DevicesDialog devicesDialog = new DevicesDialog(ActivityConfCall.this);
                // The device picker opens only when canShow allows it.
                if (devicesDialog.canShow()) {
                    devicesDialog.show();
                }
            } catch (Exception ex) {
            }
        }

    };

    /**
     * Fragments and titles are parallel lists indexed by page position.
     */
    class ConfCallPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ConfCallPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page reaches the resumed state; the other page
            // stays started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions the fragment manager does not
            // already hold.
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
         * Call only before the adapter is attached, since notifyDataSetChanged is never called.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

    }

}
