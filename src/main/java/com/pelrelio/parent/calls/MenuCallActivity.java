/*
 * Shows the calls menu for the selected device with three rows: call history, incoming call
 * settings and outgoing call settings. Tapping a row opens ActivityCallHistory or
 * ActivityConfCall, passing kind 0 for incoming and 1 for outgoing. On start it asks for the
 * contacts permission and then the phone permission, chaining the second request from the result
 * of the first. Results returned under codes 100 and 101 carry a rule value that is sent to the
 * device through DeviceSettingsSync before the rows are rebuilt. A SyncListener keeps the toolbar
 * status current and toggles an offline dialog.
 */
package com.pelrelio.parent.calls;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.DeviceSettingsSync;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;

/**
 * BackKeyListener lets the offline dialog close the screen, since the activity is passed to
 * WaitDialog2 as its second argument; OnItemClickListener handles row taps.
 */
public class MenuCallActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BackKeyListener {
    private ElementosAdapter adapter;
    private ListView listView;
    /**
     * Rebuilt by loadMenuItems in the order history, incoming, outgoing.
     */
    private ArrayList<Elementos> items;
    private SyncManager syncManager = null;
    private TextView statusText;
    private WaitDialog2 offlineDialog = null;
    /**
     * True only between onResume and onPause; syncListener checks it before touching the offline
     * dialog.
     */
    private boolean resumed = false;

    public MenuCallActivity() {
        // This listener is created but never registered anywhere.
        new NodeSyncListener() {

            @Override
            public void onSyncCancelled() {

            }

            @Override
            public void onSaveStarted() {

            }

            @Override
            public void onSaveFinished() {

            }

            @Override
            public void onDataChanged() {
                try {
                    loadMenuItems();
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Asks for CALL_PHONE under request code 99 only when not yet granted; when the system says a
     * rationale should be shown, an explanation dialog comes first and its OK button makes the
     * request.
     */
    private void requestCallPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Calls Permission Needed");
                builder.setMessage("This app needs the Calls permission, please accept to use calls functionality");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ActivityCompat.requestPermissions(MenuCallActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                99);
                    }
                });
                builder.create().show();
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        99);
            }
        }
    }

    /**
     * Same flow for READ_CONTACTS under request code 100; the answer reaches case 100 of
     * onRequestPermissionsResult, which then moves on to CALL_PHONE.
     */
    private void requestContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Read Contacts Permission Needed");
                builder.setMessage("This app needs the Read Contacts permission, please accept to use read contacts functionality");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ActivityCompat.requestPermissions(MenuCallActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                100);
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        100);
            }
        }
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

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    /**
     * Handles rule pickers returning under codes 100 and 101; the "value" extra defaults to -1 and
     * is used only when it is zero or more. A null data intent throws inside the try and is
     * swallowed like any other failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Code 100 here is an activity result, separate from the permission code 100. It sets
            // the incoming rule: SyncRunner runs first, then the value is sent to the selected
            // device with the argument 6, and on success the rows are rebuilt.
            if (requestCode == 100 && resultCode == RESULT_OK) {
                final int value = data.getIntExtra("value", -1);
                if (value >= 0) {
                    SyncRunner.run(this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            DeviceSettingsSync.setIncomingCallRule(DeviceManager.SELECTED, value, new SyncCallback() {
                                @Override
                                public boolean onError() {
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    loadMenuItems();
                                }
                            }, 6);
                        }
                    });
                }
            }
            // Outgoing counterpart of the block above, taking the same steps; a given requestCode
            // matches at most one of the two.
            if (requestCode == 101 && resultCode == RESULT_OK) {
                final int value = data.getIntExtra("value", -1);
                if (value >= 0) {
                    SyncRunner.run(this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            DeviceSettingsSync.setOutgoingCallRule(DeviceManager.SELECTED, value, new SyncCallback() {
                                @Override
                                public boolean onError() {
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    loadMenuItems();
                                }
                            }, 6);
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a SyncManager no layout is set and listView and items stay null, so later
        // onResume work fails inside its try blocks.
        syncManager = SyncManager.getInstance(this);
        offlineDialog = new WaitDialog2(this, this);
        if (syncManager != null) {
            // Also added in onResume and removed in onPause, so after the first pause the listener
            // is active only while the screen is resumed.
            syncManager.addListener(syncListener);
            setContentView(R.layout.activity_llamadas);
            findViewById(R.id.baseLayout);
            AppSettings.getInstance(getApplicationContext());
            // Passes null for the toolbar, unlike ActivityConfCall; the returned TextView receives
            // the status text.
            statusText = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.llamadas), helpListener);
            refreshStatus();
            listView = findViewById(R.id.lista);
            items = new ArrayList<>();
            // On Android 6.0 and later READ_CONTACTS is requested first if missing. CALL_PHONE is
            // requested below only when contacts are already granted; otherwise the contacts
            // result handler asks for it afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestContactsPermission();
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestCallPermission();
                    }
                }
            }
            // The rows are built right away; the permission prompts run asynchronously and do not
            // hold this up.
            loadMenuItems();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clears the listener so further taps cannot start more activities; onResume or
        // loadMenuItems installs it again.
        listView.setOnItemClickListener(null);
        Intent newActivity;
        // Switches on the adapter's item id: 0 opens the history, and 1 or 2 open ActivityConfCall
        // with kind id - 1, so 1 gives 0 (incoming) and 2 gives 1 (outgoing). Any other id starts
        // nothing and leaves taps off until the next onResume or loadMenuItems.
        switch((int) adapterView.getItemIdAtPosition(position)) {
            case 0:
                newActivity = new Intent(this, ActivityCallHistory.class);
                startActivity(newActivity);
                break;
            case 1:
            case 2:
                newActivity = new Intent(this, ActivityConfCall.class);
                newActivity.putExtra("kind", (int) adapterView.getItemIdAtPosition(position) - 1);
                startActivity(newActivity);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Listener removal and dialog hiding are in separate try blocks, so a failure in one
            // does not skip the other.
            syncManager.removeListener(syncListener);
        } catch (Exception e) {
        }
        try {
            resumed = false;
            offlineDialog.hide(true);
        } catch (Exception e) {
        }
    }

    /**
     * Code 99 only shows a toast on denial. An empty grantResults array, which the platform
     * delivers when a request is interrupted, counts as denied in both cases.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Need call phone permission", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // On Android 6.0 and later this asks for CALL_PHONE if it is still missing, whether or
            // not contacts were granted; a denial shows its toast first.
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        } else {
                            requestCallPermission();
                        }
                    }
                } else {
                    Toast.makeText(this, "Need read contacts permission", Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        } else {
                            requestCallPermission();
                        }
                    }
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registers the sync listener again and restores the row click listener that
            // onItemClick cleared.
            syncManager.addListener(syncListener);
            listView.setOnItemClickListener(MenuCallActivity.this);
        } catch (Exception e) {
        }
        try {
            resumed = true;
            ToolbarHelper.fixToolbarWidth(this);
            // Shows the offline dialog at once when offline; afterwards
            // syncListener.onConnectionChanged toggles it.
            if (!NetworkMonitor.isOnline(this)) {
                offlineDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Clears and refills the three rows and installs a new adapter and the click listener, so it
     * can run repeatedly, for example after a rule update. Throws NullPointerException if called
     * before onCreate has set items and listView.
     */
    public void loadMenuItems() {
        items.clear();
        items.add(new Elementos(getString(R.string.historiallamad), R.drawable.calls_history, 2));
        items.add(new Elementos(getString(R.string.entrantes2), R.drawable.received_call, 2));
        items.add(new Elementos(getString(R.string.salientes2), R.drawable.dialed_call, 2));
        adapter = new ElementosAdapter(this, items);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }



    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {

        @Override
        public void onTitleClick() {
            try {
                // Shows the help entries of R.array.help_menucall; the tap callback does nothing.
                ToolbarHelper.showPopup(MenuCallActivity.this, 64, R.array.help_menucall, new HelpOverlay.OnOverlayTapListener() {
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
                DevicesDialog devicesDialog = new DevicesDialog(MenuCallActivity.this);
                // The device picker opens only when canShow allows it.
                if (devicesDialog.canShow()) {
                    devicesDialog.show();
                }
            } catch (Exception ex) {
            }
        }

    };

    /**
     * onRefresh updates only the status text and the latest notification; unlike ActivityConfCall
     * it starts no syncs and reloads nothing.
     */
    SyncListener syncListener = new SyncListener() {

        @Override
        public void onRefresh() {
            try {
                refreshStatus();
                new NotificationStore(MenuCallActivity.this, DeviceManager.SELECTED).showLatest(MenuCallActivity.this);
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

}
