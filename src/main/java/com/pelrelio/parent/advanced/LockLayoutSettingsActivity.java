/*
 * Shows two on/off rows for the selected child's lock screen and toggles them through sync.
 * loadOptions rebuilds both rows from AppSettings, once in onCreate and again on every onRefresh
 * of the SyncListener. That listener is registered only between onResume and onPause. A tap runs
 * SyncRunner and, on success, writes the opposite of the row's current value through
 * ActivationSettings. The rows themselves change only when a later refresh reloads the settings.
 */
package com.pelrelio.parent.advanced;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.ActivationSettings;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;

/**
 * What the selected child's lock screen offers: the emergency call (112) and a call to the
 * parents. Each row is on (1) or off (0); a tap saves the other value for the child, and the rows
 * follow the child's settings as they come back through sync.
 */
public class LockLayoutSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BackKeyListener {
    /**
     * Reused across reloads and refilled in a fixed order by loadOptions, so list position 0 is
     * mode 0 (112) and position 1 is mode 1 (parents).
     */
    private ArrayList<AdvancedOptions> options = new ArrayList<AdvancedOptions>();
    private ListView listView;
    private TextView statusText;
    /**
     * Null when SyncManager has no instance. onCreate then stops before setting a layout, and the
     * add and remove calls in onResume and onPause throw inside their try blocks and have no
     * effect.
     */
    private SyncManager session = null;

    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                loadOptions();
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SyncManager.getInstance(this);
        // Without a sync session the screen gets no layout, no list and no rows.
        if (session == null) return;
        setContentView(R.layout.activity_llamadas);
        statusText = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.ajustesbloqueo), new ToolbarHelper.ToolbarCallback() {
            @Override
            public void onInfoClick() {
            }

            @Override
            public void onTitleClick() {
            }
        });
        listView = findViewById(R.id.lista);
        listView.setOnItemClickListener(this);
        loadOptions();
    }

    /** row mode 0 is the emergency call (112), mode 1 the call to the parents */
    private void loadOptions() {
        AppSettings settings = AppSettings.getInstance(this);
        ToolbarHelper.setStatusText(this, statusText, settings.getHijoNombre(DeviceManager.SELECTED),
                settings.getConectado(DeviceManager.SELECTED));
        // Cleared first so that a refresh replaces the two rows instead of adding two more after
        // them.
        options.clear();
        options.add(new AdvancedOptions(getString(R.string.bloqueo112), R.drawable.ic_report_black_24dp,
                settings.getKayActivarCientoDoce(DeviceManager.SELECTED), 0));
        options.add(new AdvancedOptions(getString(R.string.bloqueopadres), R.drawable.ic_call_black_24dp,
                settings.getKeyActivarPadres(DeviceManager.SELECTED), 1));
        // A fresh adapter is set on every reload instead of notifying the existing one.
        listView.setAdapter(new OptionsAdapter(this, options));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AdvancedOptions option = options.get(position);
        SyncRunner.run(this, new SyncCallback() {
            @Override
            public boolean onError() {
                return false;
            }

            @Override
            public void onSuccess() {
                // getCount holds the row's current state. A stored 1 is written as 0, and any
                // other value, 0 included, is written as 1.
                int value = option.getCount() == 1 ? 0 : 1;
                // Mode 0 is the emergency row. Any other mode writes the parents' call setting.
                if (option.mode == 0) {
                    ActivationSettings.setLockEmergencyCall(DeviceManager.SELECTED, value);
                } else {
                    ActivationSettings.setLockParentsCall(DeviceManager.SELECTED, value);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Added only while visible, so refreshes that arrive while paused do not reload the
            // list. Resuming does not reload it either; the rows wait for the next refresh.
            session.addListener(syncListener);
            ToolbarHelper.fixToolbarWidth(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            session.removeListener(syncListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Slides back the opposite way to the open transition used by the advanced menu.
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
