/*
 * Two-item menu that opens the internet history or the analysis screen for the selected device.
 * onCreate builds the toolbar, status text and list only when SyncManager.getInstance returns an
 * instance. Between onResume and onPause the screen listens to SyncManager. On a refresh it
 * updates the status text and shows the latest stored notification. When the connection changes it
 * shows or hides the wait dialog. The toolbar title opens a help popup, and the info area opens
 * DevicesDialog.
 */
package com.pelrelio.parent.navigator;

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
import com.pelrelio.parent.audit.ActivityInternetHistory;
import com.pelrelio.parent.audit.AnalisisActivity;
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
 * Internet filter menu of the device in DeviceManager.SELECTED: its internet history and the
 * analysis of that history.
 */
public class MenuNavigatorActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BackKeyListener {
    private ListView listView;
    private ArrayList<Elementos> items;
    private TextView statusText;
    private SyncManager syncManager = null;
    private WaitDialog2 waitDialog = null;
    /**
     * This is true only between onResume and onPause; onConnectionChanged checks it so the wait
     * dialog is left alone while the screen is paused.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = SyncManager.getInstance(this);
        // The second argument is this activity as its BackKeyListener; its
        // onBackPressedWhileWaiting closes the screen.
        waitDialog = new WaitDialog2(this, this);
        // Without a SyncManager no layout is set; the try blocks below absorb the null views.
        if (syncManager != null) {
            setContentView(R.layout.activity_llamadas);
            statusText = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.filtroint), helpListener);
            refreshStatus();
            listView = findViewById(R.id.lista);
            items = new ArrayList<>();
            // The order matters: onItemClick treats position 0 as the history and every other
            // position as the analysis.
            items.add(new Elementos(getString(R.string.historialinternet), R.drawable.url_list, 2));
            items.add(new Elementos(getString(R.string.analisis), R.drawable.ic_search_black_24dp, 2));
            listView.setAdapter(new ElementosAdapter(this, items));
            listView.setOnItemClickListener(this);
        }
    }

    /**
     * The listener is cleared until onResume, so a double tap opens one screen only.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        listView.setOnItemClickListener(null);
        // Any position other than 0 opens the analysis screen.
        if (position == 0)
            startActivity(new Intent(this, ActivityInternetHistory.class));
        else
            startActivity(new Intent(this, AnalisisActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            syncManager.addListener(syncListener);
            // This restores the listener that onItemClick cleared before it opened another screen.
            listView.setOnItemClickListener(this);
            ToolbarHelper.fixToolbarWidth(this);
            // When the screen resumes offline, the dialog is shown at once instead of waiting for
            // a connection callback.
            if (!NetworkMonitor.isOnline(this))
                waitDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
            syncManager.removeListener(syncListener);
            waitDialog.hide(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Because this runs in finish, the slide animation plays however the screen closes: up
        // navigation, back while waiting, or any other finish call.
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

    private void refreshStatus() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            ToolbarHelper.setStatusText(this, statusText, settings.getHijoNombre(DeviceManager.SELECTED), settings.getConectado(DeviceManager.SELECTED));
        } catch (Exception e) {
        }
    }

    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {
        @Override
        public void onTitleClick() {
            try {
                // Tapping the help overlay does nothing beyond the popup's own handling.
                ToolbarHelper.showPopup(MenuNavigatorActivity.this, 64, R.array.help_menunavigator, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay overlay) {
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                // A new dialog is built on each tap. It opens only when more than one device is
                // linked, and picking another device recreates this activity for that device.
                DevicesDialog dialog = new DevicesDialog(MenuNavigatorActivity.this);
                if (dialog.canShow())
                    dialog.show();
            } catch (Exception e) {
            }
        }
    };

    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                refreshStatus();
                // Each refresh shows the latest stored notification of the selected device on this
                // screen.
                new NotificationStore(MenuNavigatorActivity.this, DeviceManager.SELECTED).showLatest(MenuNavigatorActivity.this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {
                // The null check and the resumed flag make the dialog ignore any connection change
                // that arrives while the screen is paused.
                if (waitDialog != null && resumed) {
                    if (!online)
                        waitDialog.show();
                    else
                        waitDialog.hide(true);
                }
            } catch (Exception e) {
            }
        }
    };
}
