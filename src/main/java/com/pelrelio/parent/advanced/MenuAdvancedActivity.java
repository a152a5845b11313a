/*
 * Lists two entries for the advanced settings and opens AdvancedChildActivity or
 * AdvancedParentActivity according to the tapped position. A SyncListener keeps the toolbar status
 * line current and, on each refresh, shows the selected device's latest notification. On
 * connection changes it shows or hides an offline dialog, but only while the resumed flag is set.
 * The listener is added in onCreate, added again in onResume and removed in onPause. onResume also
 * checks the network itself, so the offline dialog appears even if the connection dropped while
 * the screen was paused.
 */
package com.pelrelio.parent.advanced;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncManager;

import java.util.ArrayList;

/**
 * Advanced settings menu, opened from the main menu: the selected child's device
 * (AdvancedChildActivity) and the parent's own account (AdvancedParentActivity).
 */
public class MenuAdvancedActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BackKeyListener {
    private ListView listView;
    private ArrayList<Elementos> items;
    private TextView statusText;
    /**
     * Null when SyncManager has no instance. onCreate then returns before building any views, and
     * the listener calls in onResume and onPause throw inside their try blocks and do nothing.
     */
    private SyncManager syncManager = null;
    /**
     * Built before the syncManager null check, so it exists even when onCreate returns early.
     */
    private WaitDialog2 offlineDialog = null;
    /**
     * True only between onResume and onPause. Connection changes reported outside that window
     * leave the dialog as it is.
     */
    private boolean resumed = false;

    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                refreshStatus();
                // The status text is refreshed first, then the newest notification is shown for
                // whichever device is selected at the time of the refresh.
                new NotificationStore(MenuAdvancedActivity.this, DeviceManager.SELECTED).showLatest(MenuAdvancedActivity.this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {
                // Changes that arrive while paused are dropped; onResume checks the network again
                // instead.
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
                // Shows this menu's help array, and tapping the overlay triggers nothing further
                // here.
                ToolbarHelper.showPopup(MenuAdvancedActivity.this, 64, R.array.help_menuadvanced, new HelpOverlay.OnOverlayTapListener() {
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
                DevicesDialog dialog = new DevicesDialog(MenuAdvancedActivity.this);
                // The devices dialog is shown only when it reports that it can be.
                if (dialog.canShow()) {
                    dialog.show();
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = SyncManager.getInstance(this);
        offlineDialog = new WaitDialog2(this, this);
        // With no sync session the screen stays without a layout, and offlineDialog is already
        // made for the lifecycle methods.
        if (syncManager == null) return;
        // Added here before the first onResume, which calls addListener again.
        syncManager.addListener(syncListener);
        setContentView(R.layout.activity_llamadas);
        statusText = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.ajustesavanzados), helpListener);
        // Called after the toolbar is built, because it writes into the statusText that the
        // toolbar returns.
        refreshStatus();
        listView = findViewById(R.id.lista);
        items = new ArrayList<>();
        items.add(new Elementos(getString(R.string.ajustesavanzadoshijo), R.drawable.ic_smartphone_black_24dp, 2));
        items.add(new Elementos(getString(R.string.ajustesavanzadospadre), R.drawable.pincode, 2));
        listView.setAdapter(new ElementosAdapter(this, items));
        listView.setOnItemClickListener(this);
    }

    /** position 0 opens the child's device options, position 1 the parent's own */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any position other than 0 opens the parent's screen, so the order of the two items added
        // in onCreate must match this test.
        Intent intent = new Intent(this, position == 0 ? AdvancedChildActivity.class : AdvancedParentActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void refreshStatus() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            ToolbarHelper.setStatusText(this, statusText, settings.getHijoNombre(DeviceManager.SELECTED),
                    settings.getConectado(DeviceManager.SELECTED));
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Cleared before the listener is removed, so a connection change that still arrives
            // during the pause leaves the dialog alone.
            resumed = false;
            syncManager.removeListener(syncListener);
            // Hidden on pause; onResume shows it again if the device is still offline.
            offlineDialog.hide(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            syncManager.addListener(syncListener);
            ToolbarHelper.fixToolbarWidth(this);
            // Shows the offline dialog at once rather than waiting for the listener to report a
            // connection change.
            if (!NetworkMonitor.isOnline(this)) {
                offlineDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }
}
