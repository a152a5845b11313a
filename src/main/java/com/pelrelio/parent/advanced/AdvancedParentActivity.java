/*
 * Shows the advanced settings screen for the selected child device as a list of two actions,
 * changing the parent PIN and changing the parent name. A tap first goes through SyncRunner, and
 * only its onSuccess opens the matching dialog. The PIN flow ends in savePin, which calls
 * ParentCloud, stores the PIN locally, deactivates the session and finishes the screen. Refreshes
 * fetch the parent list and either rebuild the options or hand over to checkSyncTask. The
 * syncListener is registered in onCreate and onResume and removed in onPause and onDestroy.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.PinDialog;
import com.pelrelio.parent.help.StatusCallback;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.DeviceSync;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;

public class AdvancedParentActivity extends AppCompatActivity
        implements
        SwipeRefreshLayout.OnRefreshListener,
        ListView.OnItemClickListener,
        BackKeyListener {
    private ListView listView = null;
    private SyncManager syncSession = null;
    private WaitDialog loadingDialog = null;
    /**
     * Offline monitor, shown when the network drops while resumed and hidden when it returns or
     * the screen pauses.
     */
    private WaitDialog2 syncMonitor = null;
    private SwipeRefreshLayout refreshLayout;
    private OptionsAdapter optionsAdapter;
    private ArrayList<AdvancedOptions> options;
    /**
     * True only between onResume and onPause; connection changes outside that window leave
     * syncMonitor alone.
     */
    private boolean resumed = false;

    /**
     * Schedules finishTask and checkSyncTask; all of its pending work is dropped in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * Receives pushes from SyncManager. On a refresh it shows the latest notification for the
     * selected device and rebuilds the options list.
     */
    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                new NotificationStore(AdvancedParentActivity.this, DeviceManager.SELECTED)
                        .showLatest(AdvancedParentActivity.this);
                loadOptions();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {
                // online=false shows the monitor and online=true hides it; nothing happens unless
                // resumed is set.
                if (syncMonitor != null && resumed) {
                    if (!online) {
                        syncMonitor.show();
                    } else {
                        syncMonitor.hide(true);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Tapping the toolbar title opens the help popup built from help_advancedparent. Tapping the
     * overlay or the info button does nothing here.
     */
    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {
        @Override
        public void onTitleClick() {
            try {
                ToolbarHelper.showPopup(AdvancedParentActivity.this,
                        64,
                        R.array.help_advancedparent,
                        new HelpOverlay.OnOverlayTapListener() {
                            @Override
                            public void onTapped(HelpOverlay layout) {
                            }
                        });
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onInfoClick() {
        }
    };

    /**
     * Closes the screen through the overridden finish, so the slide animation runs. savePin and
     * checkSyncTask post it after 500 ms, and onResume posts it at once.
     */
    private
    Runnable finishTask = new Runnable() {

        public void run() {
            try {
                finish();
            } catch (Exception ignored) {
            }
        }
    };

    private
    Runnable checkSyncTask = new Runnable() {

        // When unlinked, settings are cleared and a running session is stopped. This task repeats
        // every 500 ms until the session is no longer running, then finish runs 500 ms later. Otherwise
        // it polls every 100 ms while the device list is empty and stops polling once
        // a device appears.
        public void run() {
            try {
                if (SyncManager.isUnlinked()) {
                    AppSettings appSettings = AppSettings.getInstance(AdvancedParentActivity.this);
                    appSettings.clearAll();
                    if (SessionStore.isActive()) {
                        SessionStore.deactivate();
                        handler.postDelayed(checkSyncTask, 500);
                    } else {
                        handler.postDelayed(finishTask, 500);
                    }
                } else {
                    // Each pass asks a new DeviceManager, so a device added in the meantime ends
                    // the polling.
                    if (new DeviceManager(AdvancedParentActivity.this).isEmpty()) {
                        handler.postDelayed(checkSyncTask, 100);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup depends on a non-null SyncManager. Without it no layout is set, and later
        // calls that touch listView or syncSession end in their catch blocks.
        syncSession = SyncManager.getInstance(this);
        syncMonitor = new WaitDialog2(this, this);
        if (syncSession != null) {
            try {
                AppSettings.getInstance(this);
                syncSession.addListener(syncListener);
                setContentView(R.layout.activity_ajustes_avanzados);

                loadingDialog = new WaitDialog(this, this);
                ToolbarHelper.buildToolbarBar(null, this,
                        getString(R.string.ajustesavanzados),
                        helpListener
                );

                // These views come from activity_ajustes_avanzados, so setContentView must run
                // before these lookups.
                this.listView = findViewById(R.id.listaAjusAvan);
                refreshLayout = findViewById(R.id.swipeRefreshLayout);
                refreshLayout.setOnRefreshListener(this);

                // The list must exist before loadOptions, which clears and refills it.
                this.options = new ArrayList<>();
                loadOptions();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advanced, menu);
        final MenuItem mnuRefresh = menu.findItem(R.id.mnuUpdate);
        // The refresh item is always shown and leads to refreshData, the same path as a swipe.
        mnuRefresh.setVisible(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sync check and a pending finish must not outlive the screen.
        handler.removeCallbacksAndMessages(null);
        try {
            loadingDialog.hideWait(true);
            syncSession.removeListener(syncListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        AppSettings.getInstance(this);
        if (parent == listView) {
            SyncCallback task;

            // The adapter's item id is used as an index into options, so OptionsAdapter must
            // report ids equal to positions. With the list from loadOptions, position 0 gives mode
            // 0 (PIN) and position 1 gives mode 1 (name).
            int selectedIndex = (int) parent.getItemIdAtPosition(position);
            int mode = options.get(selectedIndex).mode;
            // Modes other than 0 and 1 do nothing.
            switch (mode) {
                case 0:
                    task = new SyncCallback() {

                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            showPinDialog();
                        }
                    };
                    // The PIN dialog opens only from onSuccess; nothing happens on error.
                    SyncRunner.run(this, task);
                    break;

                case 1:
                    task = new SyncCallback() {

                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            showUsernameDialog();
                        }
                    };
                    SyncRunner.run(this, task);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Changes the PIN on the server, then stores it locally and sets InicioPhoneKid. Success and
     * failure both deactivate any active session and finish the screen 500 ms later, with the wait
     * dialog left showing.
     */
    private void savePin(final String pin) {
        loadingDialog.showWait();
        SyncRunner.run(this, new SyncCallback() {

            public boolean onError() {
                loadingDialog.hideWait(true);
                return false;
            }

            public void onSuccess() {
                // The PIN is stored locally only after the server accepts it.
                ParentCloud.changePin(AdvancedParentActivity.this, pin, new ParentCloud.SimpleCallback() {
                    public void onSuccess() {
                        loadingDialog.showWait();
                        AppSettings  appSettings = AppSettings.getInstance(AdvancedParentActivity.this);
                        appSettings.setPin(pin);
                        // While this flag is set, onResume closes the screen straight away.
                        appSettings.setInicioPhoneKid(true);

                        if (SessionStore.isActive()) {
                            SessionStore.deactivate();
                        }
                        handler.postDelayed(finishTask, 500);
                    }

                    public void onFailure() {
                        // On failure the local PIN is left unchanged, but the screen still closes.
                        loadingDialog.showWait();
                        if (SessionStore.isActive()) {
                            SessionStore.deactivate();
                        }
                        handler.postDelayed(finishTask, 500);
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mnuUpdate) {
            refreshData();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
        try {
            // Clearing resumed and removing the listener keep the offline monitor from reappearing
            // while paused.
            this.resumed = false;
            syncSession.removeListener(syncListener);
            syncMonitor.hide(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.resumed = true;
            ToolbarHelper.fixToolbarWidth(this);
            // Checked directly here because connection changes during the pause were not delivered
            // to the removed listener.
            if (!NetworkMonitor.isOnline(this)) {
                syncMonitor.show();
            }
        } catch (Exception ignored) {
        }
        try {
            // Rebuilds the options and reattaches the listener on every return to the screen.
            loadOptions();
            listView.setAdapter(optionsAdapter);
            syncSession.addListener(syncListener);
            AppSettings appSettings = AppSettings.getInstance(this);
            // While the flag set by a successful savePin is true, resuming closes the screen at
            // once.
            if (appSettings.getInicioPhoneKid()) {
                handler.post(finishTask);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Pressing back while a wait dialog is up closes the whole screen.
     */
    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Also goes through the overridden finish, so the back key gets the slide animation too.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onRefresh() {
        // Any error thrown while starting the refresh is swallowed.
        try {
            refreshData();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared by the swipe and the menu refresh. After SyncRunner succeeds it fetches the parents
     * of the selected device. The spinner stops on every outcome, and a failed fetch closes the
     * screen.
     */
    private void refreshData() {
        SyncRunner.run(this, new SyncCallback() {
            public boolean onError() {
                refreshLayout.setRefreshing(false);
                return false;
            }

            public void onSuccess() {
                loadingDialog.showWait();
                // The wait dialog covers the fetch; onParentsLoaded and onFailure both hide it.
                ParentCloud.listParents(AdvancedParentActivity.this, DeviceManager.SELECTED, new ParentCloud.ParentListCallback() {
                    public void onParentsLoaded(ArrayList<ParentData> parents) {
                        try {
                            loadingDialog.hideWait(true);
                            refreshLayout.setRefreshing(false);
                            // An empty parent list hands over to checkSyncTask, which clears
                            // settings and closes the screen when unlinked, or polls until a
                            // device appears. Any other result rebuilds the list.
                            if (parents.size() == 0) {
                                handler.post(checkSyncTask);
                            } else {
                                loadOptions();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    public void onFailure() {
                        try {
                            loadingDialog.hideWait(true);
                            refreshLayout.setRefreshing(false);
                            finish();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens a dialog prefilled with the stored parent name. Save sends the trimmed name through
     * DeviceSync and, on success, dismisses the dialog and runs refreshData. Cancel only
     * dismisses.
     */
    private void showUsernameDialog() {
        try {
            final AppSettings appSettings = AppSettings.getInstance(this);
            final Dialog dialog = new Dialog(this);
            try {
                // A failure while styling the window is logged, and the dialog is still built.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception e) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_username);

            TextView title = dialog.findViewById(R.id.txtTitulo);
            title.setVisibility(View.GONE);

            TextView msg = dialog.findViewById(R.id.txtMsg);
            msg.setText(R.string.usernamepadrenuevo);

            final EditText txtUsername = dialog.findViewById(R.id.nuevoRegistro);
            try {
                // A failing read of the stored name is logged and leaves the field empty.
                txtUsername.setText(appSettings.getPadreNombre());
            } catch (Exception ex) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(ex));
            }

            Button btnOk = dialog.findViewById(R.id.btnOk);
            btnOk.setText(this.getString(R.string.guardar));
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SyncRunner.run(AdvancedParentActivity.this, new SyncCallback() {

                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            String username = txtUsername.getText().toString().trim();
                            // A blank entry such as "   " trims to "" and is ignored, leaving the
                            // dialog open with nothing sent.
                            if (!username.equals("")) {
                                loadingDialog.showWait();
                                DeviceSync.saveParentName(AdvancedParentActivity.this, username, new SyncCallback() {
                                    public boolean onError() {
                                        // On failure only the wait dialog closes; the name dialog
                                        // stays open for another try.
                                        loadingDialog.hideWait(true);
                                        return false;
                                    }

                                    // Refreshing after a saved name reloads the parent list, which
                                    // can close the screen through checkSyncTask if that list
                                    // comes back empty.
                                    public void onSuccess() {
                                        dialog.dismiss();
                                        refreshData();
                                    }
                                });
                            }
                        }
                    });
                }
            });

            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            btnCancel.setText(this.getString(R.string.cancelar));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    private void showPinDialog() {
        AppSettings.getInstance(this);
        final PinDialog pinDialog = new PinDialog(this);
        // PinDialog reports progress through these callbacks. Step 1 continues through onPinAccepted,
        // steps 2 and 3 pass the typed value through onNewPin, and onCancelled is never used.
        pinDialog.showPinDialog(1, new StatusCallback() {

            @Override
            public void onRejected() {
            }

            @Override
            public void onNewPin(String errorMessage) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onPinAccepted() {
                // Step 2 is shown only after step 1 accepts the current PIN.
                pinDialog.showPinDialog(2, new StatusCallback() {

                    @Override
                    public void onRejected() {
                    }

                    @Override
                    public void onNewPin(final String newPin) {
                        // The value from step 2 is kept as newPin to compare with step 3.
                        pinDialog.showPinDialog(3, new StatusCallback() {

                            @Override
                            public void onRejected() {
                            }

                            @Override
                            public void onNewPin(String repeatedPin) {
                                // the new PIN has to be entered twice identically
                                if (newPin.equals(repeatedPin)) {
                                    savePin(repeatedPin);
                                } else {
                                    // On a mismatch nothing is saved; only this toast is shown.
                                    Toast.makeText(
                                            AdvancedParentActivity.this,
                                            AdvancedParentActivity.this.getString(R.string.pinerror),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPinAccepted() {
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onPinAccepted() {
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including finishTask and the back key, uses this slide-out transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Rebuilds the two entries from scratch with a new adapter. Each entry passes a drawable
     * resource as type, 2 as count, and the mode that onItemClick switches on. They are added in
     * the order that makes each item index equal its mode.
     */
    public void loadOptions() {
        try {
            AppSettings.getInstance(this);
            new ParentList(this, DeviceManager.SELECTED);
            // Clearing first keeps repeated calls, from onResume and refreshes, from duplicating
            // entries.
            options.clear();

            options.add(new AdvancedOptions(getString(R.string.cambiarpin), R.drawable.pincode, 2, 0));
            options.add(new AdvancedOptions(getString(R.string.modifsunombre), R.drawable.ic_text_fields_black_24dp, 2, 1));
            optionsAdapter = new OptionsAdapter(this, options);
            listView.setAdapter(optionsAdapter);
            listView.setOnItemClickListener(this);
        } catch (Exception e) {
            // Errors here are logged rather than thrown, so callers carry on.
            Log.d("AdvancedMainActivity", Log.getStackTraceString(e));
        }
    }
}
