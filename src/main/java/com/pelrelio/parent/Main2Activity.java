/*
 * Main menu screen: it fills a list of entries, opens the matching screen when one is tapped, and
 * keeps the greeting and a connection dialog in step with sync events. onResume registers
 * syncListener with SyncManager, forces one refresh and attaches swipe-to-refresh; onPause removes
 * every listener and hides the dialogs, and the resumed flag keeps the dialog from showing between
 * them. A swipe adds updateListener to AppListSync, and whichever of its callbacks arrives first
 * removes it and rebuilds the menu. Exiting stores a flag that makes the next onResume kill the
 * process.
 */
package com.pelrelio.parent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.advanced.MenuAdvancedActivity;
import com.pelrelio.parent.apps.ActivityApps;
import com.pelrelio.parent.calls.MenuCallActivity;
import com.pelrelio.parent.conf.ConfActivity;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.devices.ElegirDispositivo;
import com.pelrelio.parent.geo.GeoMenuListActivity;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.parent.listentome.ListentomeActivity;
import com.pelrelio.parent.modeofuse.ModeOfUseActivity;
import com.pelrelio.parent.navigator.MenuNavigatorActivity;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.AppListSync;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;

import java.util.ArrayList;

public class Main2Activity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, BackKeyListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView menuList;
    private TextView topTitleView;
    private TextView greetingView;

    private ArrayList<MainOption> menuOptions;
    private MainOptionAdapter menuAdapter;

    /**
     * buildMenuOptions picks icons from this array by fixed index, so reordering it changes which
     * icon each menu entry shows.
     */
    private int[] menuIcons = {
            R.drawable.ic_call_black_24dp,              // index 0
            R.drawable.ic_settings_black_24dp,          // index 1
            R.drawable.ic_security_black_24dp,          // index 2
            R.drawable.ic_android_black_24dp,           // index 3
            R.drawable.ic_explore_black_24dp,           // index 4
            R.drawable.ic_chat_black_24dp,              // index 5
            R.drawable.ic_collections_black_24dp,       // index 6
            R.drawable.ic_build_black_24dp,             // index 7
            R.drawable.ic_report_black_24dp,            // index 8
            R.drawable.ic_settings_remote_black_24dp,   // index 9
            R.drawable.ic_smartphone_black_24dp,        // index 10
            R.drawable.ic_search_black_24dp,            // index 11
            R.drawable.ic_insert_invitation_black_24dp  // index 12
    };

    /**
     * onBackPressed and onSupportNavigateUp share this count and never reset it, so a back press
     * followed later by an up press also exits.
     */
    private int backPressCount = 0;
    /**
     * Created while the activity is constructed on the main thread, so every task posted to it
     * runs on the main thread.
     */
    private Handler handler = new Handler();
    private SyncManager syncManager = null;

    private WaitDialog2 connectionDialog = null;
    private WaitDialog waitDialog = null;

    /**
     * Set near the end of onResume and cleared in onPause; onConnectionChanged checks it so the
     * offline dialog cannot appear while the screen is not in front.
     */
    private boolean resumed = false;

    /**
     * Registered in onResume and removed in onPause; onResume also calls onRefresh directly, right
     * after registering.
     */
    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                // updateGreeting may instead post syncPollTask when no device is stored, yet the
                // notification and menu steps below still run.
                updateGreeting();
                new NotificationStore(Main2Activity.this, DeviceManager.SELECTED).showLatest(Main2Activity.this);
                buildMenuOptions();
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {
                // Connection changes that arrive while paused are dropped, and onResume checks the
                // network itself instead.
                if (connectionDialog != null && resumed) {
                    if (online == false) {
                        connectionDialog.show();
                    } else {
                        connectionDialog.hide(true);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {
        @Override
        public void onTitleClick() {
            try {
                ToolbarHelper.showPopup(Main2Activity.this, 64, R.array.help_main, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay overlay) {
                        // no-op
                    }
                });
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void onInfoClick() {
            try {
                DevicesDialog devDialog = new DevicesDialog(Main2Activity.this);
                // The device dialog opens only when canShow allows it; otherwise the tap does
                // nothing.
                if (devDialog.canShow()) {
                    devDialog.show();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    /**
     * Ends this app's whole process, not just the activity; onResume posts it when the exit flag
     * is stored, and syncPollTask posts it once the session is no longer active.
     */
    private Runnable killProcessTask = new Runnable() {
        @Override
        public void run() {
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                // ignore
            }
        }
    };

    /**
     * When unlinked, drains pending session work every 500 ms and kills the process 500 ms after the
     * queue is empty. Otherwise polls every 100 ms only while no device is stored; once one
     * exists the loop stops.
     */
    private Runnable syncPollTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SyncManager.isUnlinked()) {
                    if (SessionStore.isActive()) {
                        SessionStore.deactivate();
                        handler.postDelayed(syncPollTask, 500);
                    } else {
                        handler.postDelayed(killProcessTask, 500);
                    }
                } else {
                    // Still linked: poll again while no device is stored
                    DeviceManager deviceStore = new DeviceManager(Main2Activity.this);
                    if (deviceStore.isEmpty()) {
                        // When a device is stored the loop simply stops here; updateGreeting posts
                        // it again on a later call if no device is stored or the exit flag is set.
                        handler.postDelayed(syncPollTask, 100);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    /**
     * Saved on each item tap and restored in onResume, so the list keeps its scroll position after
     * a sub-screen returns.
     */
    Parcelable listState = null;

    /**
     * All four callbacks do the same thing, so the first event after a swipe ends that refresh,
     * whichever event it is.
     */
    private NodeSyncListener updateListener = new NodeSyncListener() {

        @Override
        public void onDataChanged() {
            refreshData();
        }

        @Override
        public void onSaveFinished() {
            refreshData();
        }

        @Override
        public void onSaveStarted() {
            refreshData();
        }

        @Override
        public void onSyncCancelled() {
            refreshData();
        }
    };

    private void refreshData() {
        try {
            // Removing the listener first makes each swipe a one-time registration; onRefresh adds
            // it again on the next swipe.
            AppListSync.removeListener(updateListener);
            buildMenuOptions();
            refreshLayout.setRefreshing(false);
        } catch (Exception e) {
            // ignore
        }
    }

    private void updateGreeting() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            // With no device stored, or with the flag set by exitApp, the toolbar text is left
            // unchanged and syncPollTask takes over, either waiting for a device or shutting down.
            if (new DeviceManager(this).isEmpty() || settings.getInicioPhoneKid()) {
                handler.post(syncPollTask);
                return;
            }
            String deviceName = settings.getHijoNombre(DeviceManager.SELECTED);
            boolean isLinked = settings.getConectado(DeviceManager.SELECTED);
            // Writes the selected device's name and link state into the view that onCreate got
            // from the toolbar builder.
            ToolbarHelper.setStatusText(this, greetingView, deviceName, isLinked);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onRefresh() {
        // Only registers here; the spinner stops in refreshData when one of updateListener's
        // callbacks arrives.
        AppListSync.addListener(this, DeviceManager.SELECTED, true, updateListener);
    }

    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first press only warns, and because the count never resets, any later press exits.
        if (backPressCount == 0) {
            backPressCount++;
            Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
        } else {
            // The default back handling finishes the activity; exitApp then stores the exit flag
            // and posts a second finish 100 ms later.
            super.onBackPressed();
            exitApp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration of listeners with syncManager waits until onResume.
        syncManager = SyncManager.getInstance(this);
        // Both dialogs are built outside the try, so onPause and onResume can use them even if the
        // layout setup below throws.
        connectionDialog = new WaitDialog2(this, this);
        waitDialog = new WaitDialog(this, this);

        // A failure here is only logged and leaves the later fields null; onPause and onResume
        // wrap each step in its own try, so one null field does not skip the steps after it.
        try {
            setContentView(R.layout.activity_main2);

            findViewById(R.id.baseLayout);

            final AppSettings settings = AppSettings.getInstance(getApplicationContext());
            String parentName = settings.getPadreNombre();

            String greeting = String.format("%s, %s", getString(R.string.hola), parentName);
            // greetingView must be assigned before updateGreeting runs, because updateGreeting
            // writes the device status into it.
            greetingView = ToolbarHelper.buildToolbarBarWithClicks(null, this, greeting, helpListener);
            updateGreeting();

            topTitleView = findViewById(R.id.bar_top_title);
            menuList = findViewById(R.id.listaMenu);

            menuOptions = new ArrayList<>();
            // buildMenuOptions clears and refills this same list and then notifies the adapter, so
            // the list is never replaced.
            menuAdapter = new MainOptionAdapter(this, menuOptions);

            menuList.setAdapter(menuAdapter);
            menuList.setOnItemClickListener(this);
            // Runs before refreshLayout is looked up; the refresh listener is attached only in
            // onResume.
            buildMenuOptions();

            refreshLayout = findViewById(R.id.swipeRefreshLayout);

            // The help popup for index 0 returns on every launch until the user taps it, which
            // stores false.
            if (settings.getShowHelp(0)) {
                ToolbarHelper.showPopup(this, 64, R.array.help_start, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay overlay) {
                        settings.setShowHelp(0, false);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        menu.findItem(R.id.mnuSnumber);
        MenuItem exitItem = menu.findItem(R.id.mnuSalir);
        // The exit item stays hidden, so users leave by pressing back or up twice.
        exitItem.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending poll so the loop stops touching this activity once it is destroyed.
        handler.removeCallbacks(syncPollTask);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Saved before leaving so that onResume can restore the scroll position.
            listState = menuList.onSaveInstanceState();
        } catch (Exception e) {
            // ignore
        }
        // Detached so a second quick tap cannot open another screen; onResume attaches the
        // listener again.
        menuList.setOnItemClickListener(null);
        // The id is used as an index into menuOptions, so the adapter's item ids must match list
        // positions.
        final int optionIndex = (int) parent.getItemIdAtPosition(position);
        Intent nextActivity;

        // The switch is on targetId, not position, so the optional filter entry and the missing
        // targetId 8 do not shift the mapping. A targetId with no case starts nothing, yet the
        // slide animation below still runs.
        switch (menuOptions.get(optionIndex).targetId) {
            case 0: // Listen to me
                nextActivity = new Intent(Main2Activity.this, ListentomeActivity.class);
                startActivity(nextActivity);
                break;

            case 1: // Modes of use
                nextActivity = new Intent(Main2Activity.this, ModeOfUseActivity.class);
                startActivity(nextActivity);
                break;

            case 2: // Apps
                nextActivity = new Intent(Main2Activity.this, ActivityApps.class);
                overridePendingTransition(0, 0);
                startActivity(nextActivity);
                break;

            case 3: // Planner (horario)
                nextActivity = new Intent(Main2Activity.this, PlannerActivity.class);
                startActivity(nextActivity);
                break;

            case 4: // Configuration
                nextActivity = new Intent(Main2Activity.this, ConfActivity.class);
                startActivity(nextActivity);
                break;

            case 5: // Messages / Chat
                nextActivity = new Intent(Main2Activity.this, MainChatActivity.class);
                startActivity(nextActivity);
                break;

            case 6: // Geolocation
                nextActivity = new Intent(Main2Activity.this, GeoMenuListActivity.class);
                startActivity(nextActivity);
                break;

            case 7: // Calls
                nextActivity = new Intent(Main2Activity.this, MenuCallActivity.class);
                startActivity(nextActivity);
                break;

            case 9: // Advanced settings
                nextActivity = new Intent(Main2Activity.this, MenuAdvancedActivity.class);
                startActivity(nextActivity);
                break;

            case 10: // Navigation filter
                nextActivity = new Intent(Main2Activity.this, MenuNavigatorActivity.class);
                startActivity(nextActivity);
                break;
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuSalir:
                exitApp();
                return true;

            case R.id.mnuSnumber:
                startActivity(new Intent(this, ElegirDispositivo.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Detached so a swipe while paused cannot register updateListener.
            refreshLayout.setOnRefreshListener(null);
            refreshLayout.setRefreshing(false);
            syncManager.removeListener(syncListener);
        } catch (Exception e) {
            // ignore
        }
        try {
            AppListSync.removeListener(updateListener);
        } catch (Exception e) {
            // ignore
        }
        try {
            // Cleared before hiding so onConnectionChanged cannot show the dialog again while paused.
            resumed = false;
            connectionDialog.hide(true);
        } catch (Exception e) {
            // ignore
        }
        try {
            // Closes the wait dialog too, so neither dialog stays up over another screen.
            waitDialog.hideWait(true);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A stored exit flag kills the process once the activity returns to the front; the
            // rest of onResume still runs first, because the task is only posted.
            if (AppSettings.getInstance(this).getInicioPhoneKid()) {
                handler.post(killProcessTask);
            }
            refreshLayout.setOnRefreshListener(this);
            if (syncManager != null) {
                syncManager.addListener(syncListener);
                // Called right after registering, so the screen shows the current state without
                // waiting for the next sync event.
                syncListener.onRefresh();
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            // Runs in its own try, so the menu is rebuilt even if the block above threw.
            buildMenuOptions();
        } catch (Exception e) {
            // ignore
        }

        try {
            AppSettings settings = AppSettings.getInstance(getApplicationContext());
            String parentName = settings.getPadreNombre();
            String greeting = String.format("%s, %s", getString(R.string.hola), parentName);
            // Fills the top title with the same greeting text that onCreate gives the toolbar.
            topTitleView.setText(greeting);
        } catch (Exception e) {
            // ignore
        }

        try {
            if (listState != null) {
                menuList.onRestoreInstanceState(listState);
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            menuList.setOnItemClickListener(this);
        } catch (Exception e) {
            // ignore
        }

        try {
            resumed = true;
            ToolbarHelper.fixToolbarWidth(this);

            // Offline shows the guard dialog; onConnectionChanged hides it once devices reconnect.
            if (!NetworkMonitor.isOnline(this)) {
                connectionDialog.show();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same two-press rule as onBackPressed; returning false on the first press leaves the
        // navigation unhandled.
        if (backPressCount == 0) {
            backPressCount++;
            Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            super.onSupportNavigateUp();
            exitApp();
            return true;
        }
    }

    public void buildMenuOptions() {
        // Rebuilt from scratch each time, so the values read from AppSettings reflect the latest
        // stored state. In each entry the fourth argument is 2 for fixed entries and a stored
        // value for the others; the last is the targetId that onItemClick switches on. The order
        // of the add calls is the order on screen.
        menuOptions.clear();

        menuOptions.add(new MainOption(getString(R.string.listentome), getString(R.string.descansoysalud), menuIcons[9], 2, 0));
        menuOptions.add(new MainOption(getString(R.string.modesofuse), getString(R.string.modesofusetranslated), menuIcons[10],
                AppSettings.getInstance(this).getModoSusoCheck(), 1));
        menuOptions.add(new MainOption(getString(R.string.apps), "", menuIcons[3], 2, 2));
        menuOptions.add(new MainOption(getString(R.string.horario), "", menuIcons[12], 2, 3));
        menuOptions.add(new MainOption(getString(R.string.configuracion), "", menuIcons[1], AppSettings.getInstance(this).getConfigCheckServer(), 4));
        menuOptions.add(new MainOption(getString(R.string.mensajes), "", menuIcons[5], 2, 5));
        menuOptions.add(new MainOption(getString(R.string.geoschool), "", menuIcons[4], 2, 6));
        menuOptions.add(new MainOption(getString(R.string.llamadas), "", menuIcons[0], AppSettings.getInstance(this).getLlamadasCheckServer(), 7));
        menuOptions.add(new MainOption(getString(R.string.ajustesavanzados), "", menuIcons[7], AppSettings.getInstance(this).getAjustesAvanCheck(), 9));

        // Only when the selected device has this stored flag does the filter entry appear, giving
        // 10 entries instead of 9.
        if (AppSettings.getInstance(this).getExisteNav(DeviceManager.SELECTED)) {
            menuOptions.add(new MainOption(getString(R.string.filtroint), "", menuIcons[2],
                    AppSettings.getInstance(this).getInternetFilterCheck(), 10));
        }

        // Without this notification the list view keeps showing the old entries even though the
        // backing list changed.
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the flag that makes the next onResume kill the process and makes updateGreeting start
     * the poll loop, then finishes after 100 ms. A failure in either step is swallowed, and the
     * activity then stays open.
     */
    public void exitApp() {
        try {
            AppSettings.getInstance(this).setInicioPhoneKid(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } catch (Exception e) {
            // ignore
        }
    }
}
