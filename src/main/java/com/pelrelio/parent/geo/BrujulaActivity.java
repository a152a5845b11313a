/*
 * Binds one switch to the stored compass flag of the selected device. onCreate shows the stored
 * value, then attaches the change listener, then registers for settings updates. onDataChanged
 * shows the stored value again. That fires the listener, but the listener writes nothing because
 * the value already matches. The listener is removed in onDestroy.
 */
package com.pelrelio.parent.geo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.LocationSync;
import com.pelrelio.sync.NodeSyncListener;

/**
 * Switches the compass of the device in DeviceManager.SELECTED on or off; each change is kept in
 * AppSettings and sent to the device's settings.
 */
public class BrujulaActivity extends AppCompatActivity implements NodeSyncListener {

    private SwitchCompat compassSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brujula);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ToolbarHelper.createTitleBar(this, getString(R.string.brujula));
        compassSwitch = findViewById(R.id.swCompass);
        // This value is set before the listener is attached, so loading it cannot trigger a save.
        compassSwitch.setChecked(AppSettings.getInstance(this).getCompassActivado(DeviceManager.SELECTED));
        // Only a change from the stored value is saved, so showing new data writes nothing.
        compassSwitch.setOnCheckedChangeListener((button, on) -> {
            AppSettings settings = AppSettings.getInstance(this);
            if (on != settings.getCompassActivado(DeviceManager.SELECTED)) {
                settings.setCompassActivado(DeviceManager.SELECTED, on);
                // The local copy is written first, so an update that arrives while the send is
                // under way already matches the switch.
                LocationSync.setCompass(DeviceManager.SELECTED, on);
            }
        });
        LocationSync.addSettingsListener(this, DeviceManager.SELECTED, true, this);
    }

    @Override
    protected void onDestroy() {
        LocationSync.removeSettingsListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onDataChanged() {
        // Views may only be changed on the UI thread, so the update is posted there.
        runOnUiThread(() -> compassSwitch.setChecked(AppSettings.getInstance(this).getCompassActivado(DeviceManager.SELECTED)));
    }

    @Override
    public void onSaveStarted() {
    }

    @Override
    public void onSaveFinished() {
    }

    @Override
    public void onSyncCancelled() {
    }
}
