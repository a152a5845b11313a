/*
 * Presents the advanced-actions list for the device in DeviceManager.SELECTED and carries out the
 * action that a tapped row's mode number selects. reloadOptions builds the rows and adds most of
 * them only when the current parent's admin field is non-zero. onItemClick then either opens
 * another screen or runs SyncRunner first; on success it moves on to a PIN prompt, a confirmation
 * dialog and finally an ActivationSettings, history-sync or ParentCloud call. A swipe or the
 * update menu goes through refreshFromServer, which reloads the parent list; if none come back, a
 * handler poll clears settings and closes the screen once the device reports unlinked. The loader,
 * handler and sync listener are set up in onCreate, the listener and offline notice follow
 * onResume and onPause, and onDestroy removes every pending handler post.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.ConfirmDialog;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.PinDialog;
import com.pelrelio.parent.help.PositiveNegativeCallback;
import com.pelrelio.parent.help.StatusCallback;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.parent.sos.ActivitySOS;
import com.pelrelio.sync.ActivationSettings;
import com.pelrelio.sync.BrowsingHistorySync;
import com.pelrelio.sync.CallHistorySync;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.LocationSync;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;

/**
 * Acts as its own swipe-refresh listener and list item listener, wired by passing this in onCreate
 * and reloadOptions, and also implements BackKeyListener.
 */
public class AdvancedChildActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, BackKeyListener {
    /**
     * Rows currently shown, cleared and refilled by reloadOptions. onItemClick looks a row up by
     * the adapter's item id cast to int, so each id must be a valid index into this list.
     */
    private ArrayList<AdvancedOptions> options;
    /**
     * Obtained in onCreate, which stops early when it is null. In that case the later calls on it
     * in onPause, onResume and onDestroy throw into their catch blocks.
     */
    private SyncManager session = null;
    private OptionsAdapter adapter;
    private ListView listView;
    /**
     * Package-visible because UnlinkConfirmCallback calls showWait on it through the activity. It
     * is created in onCreate after setContentView, and refreshFromServer and the rename dialog
     * hide it again in their own callbacks.
     */
    WaitDialog loader = null;
    /**
     * Toolbar text view returned by ToolbarHelper.buildToolbarBar. updateHeader writes the child's
     * name and connected state into it.
     */
    private TextView titleView;
    /**
     * Its spinner is stopped in every branch of refreshFromServer, including a failed SyncRunner
     * check.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. It carries the delayed waitForSyncRunnable and finishRunnable posts.
     */
    private Handler handler = new Handler();
    /**
     * Shown while offline and hidden once back online, but only while the screen is in the
     * foreground.
     */
    private WaitDialog2 syncNotifier = null;


    /**
     * Set to false in onPause. While it is false, onConnectionChanged leaves syncNotifier alone.
     */
    private boolean isActive = false;

    /**
     * Added to session in onCreate and again in onResume, and removed in onPause and onDestroy.
     */
    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            // Header, latest notification and option list are refreshed in that order. Because the
            // block shares one catch, an exception from the notification step also skips
            // reloadOptions.
            try {
                AdvancedChildActivity.this.updateHeader();
                new NotificationStore(AdvancedChildActivity.this, DeviceManager.SELECTED).showLatest(AdvancedChildActivity.this);
                AdvancedChildActivity.this.reloadOptions();
            }
            catch (Exception e) {}
        }

        @Override
        public void onConnectionChanged(boolean online) {
            // online == false shows the sync notice and true hides it. Nothing happens if the
            // notifier was never built or the screen is paused.
            try {
                if (AdvancedChildActivity.this.syncNotifier != null && isActive) {
                    if (online == false) {
                        AdvancedChildActivity.this.syncNotifier.show();
                    }
                    else {
                        AdvancedChildActivity.this.syncNotifier.hide(true);
                    }
                }
            }
            catch (Exception e) {}

        }
    };


    ToolbarHelper.ToolbarCallback headerListener = new ToolbarHelper.ToolbarCallback() {
        @Override
        public void onTitleClick() {
            try {
                // Title tap opens the help popup built from R.array.help_advancedchild. The
                // overlay's tap listener is empty, so tapping the overlay triggers nothing in this
                // class.
                ToolbarHelper.showPopup(AdvancedChildActivity.this, 64, R.array.help_advancedchild, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay overlay) {

                    }
                });
            }
            catch (Exception e) {}

        }

        @Override
        public void onInfoClick() {
            try {
                DevicesDialog dlg = new DevicesDialog(AdvancedChildActivity.this);
                // The devices dialog appears only when its canShow returns true; otherwise an info
                // tap does nothing.
                if (dlg.canShow() == true) dlg.show();
            }
            catch (Exception e) {}
        }
    };

    /**
     * Package-visible; UnlinkResultCallback calls it after an unlink attempt. SyncRunner runs
     * first, and only its success path contacts ParentCloud. onParentsLoaded stops the loader and
     * spinner, then either starts waitForSyncRunnable (empty parent list) or rebuilds the rows
     * (any parents left). onFailure closes the screen.
     */
    final void refreshFromServer() {
        SyncRunner.run(this, new SyncCallback() {
            @Override
            public boolean onError() {
                // A failed pre-check only stops the pull-to-refresh spinner. The loader has not
                // been shown yet, so nothing else needs undoing.
                refreshLayout.setRefreshing(false);
                return false;
            }

            @Override
            public void onSuccess()
             {
                 // Shown before listParents; both of its callbacks hide it before doing anything
                 // else.
                 loader.showWait();
                 ParentCloud.listParents(AdvancedChildActivity.this, DeviceManager.SELECTED, new ParentCloud.ParentListCallback() {
                     @Override
                     public void onParentsLoaded(ArrayList<ParentData> parents) {
                         try {
                             loader.hideWait(true);
                             refreshLayout.setRefreshing(false);
                             // Example: zero parents for the selected device posts
                             // waitForSyncRunnable, which then keeps re-posting itself. One or
                             // more parents just rebuild the rows with the current admin flag.
                             if (parents.size() == 0) {
                                 handler.post(waitForSyncRunnable);
                             }
                             else {
                                 reloadOptions();
                             }
                         }
                         catch (Exception ex) {}
                     }

                     @Override
                     public void onFailure() {
                         try {
                             loader.hideWait(true);
                             refreshLayout.setRefreshing(false);
                             // Goes through the overridden finish, so the screen closes with the
                             // slide-out animation.
                             finish();
                         }
                         catch (Exception e) {}
                     }
                 });
             }
        });
    }

    /**
     * Reads the name and connection flag that AppSettings holds for the selected device. Any
     * exception leaves the header text as it was.
     */
    private void updateHeader() {
        try {
            AppSettings info = AppSettings.getInstance(this);
            String childName = info.getHijoNombre(DeviceManager.SELECTED);
            boolean connected = info.getConectado(DeviceManager.SELECTED);
            ToolbarHelper.setStatusText(this, titleView, childName, connected);

        }
        catch (Exception e) {}
    }

    /**
     * Handles list mode 10. Its slide-in transition mirrors the slide-out that finish plays when
     * coming back.
     */
    private void openOtherParents() {
        try {
            Intent intent = new Intent(this, OtherParentActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        }
        catch (Exception e) {}
    }

    /**
     * Null slots are skipped because showResetChoiceDialog stores null when its browsing row is
     * hidden. Example: {checked, unchecked, null} returns true; {unchecked, unchecked, null}
     * returns false, which keeps OK disabled.
     */
    private boolean anyChecked(CheckedTextView[] opts) {
        for (CheckedTextView chk : opts) {
            if (chk != null && chk.isChecked()) return true;
        }
        return false;
    }

    /**
     * Reached from list mode 2 after SyncRunner succeeds. Returns without a dialog when no device
     * is stored for SELECTED, and pre-fills the current name. On OK it runs a second SyncRunner
     * check and then saves through ActivationSettings. Any exception while building the dialog
     * ends the method without showing it.
     */
    public void showChangeUsernameDialog() {
        try {
            final AppSettings info = AppSettings.getInstance(this);
            DeviceManager manager = new DeviceManager(this);
            if (manager.getDevice(DeviceManager.SELECTED) == null) return;
            final Dialog dialog = new Dialog(this);
            try {
                // A transparent window background lets the layout's own background show. If
                // getWindow fails, the error is only logged and the dialog is still built.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            catch (Exception exc) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
            }
            // Window features must be requested before setContentView adds content, so this call
            // has to stay above it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_username);
            TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
            // The layout's title view is hidden; only the message and the input field are shown.
            txtTitle.setVisibility(View.GONE);
            TextView txtMsg = dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.usernamehijonuevo);
            final EditText nameInput = dialog.findViewById(R.id.nuevoRegistro);
            try {
                // If the stored name cannot be read, the error is logged and the field keeps
                // whatever the layout put in it.
                nameInput.setText(info.getHijoNombre(DeviceManager.SELECTED));
            }
            catch (Exception exc) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
            }
            Button btnOk = dialog.findViewById(R.id.btnOk);
            btnOk.setText(getString(R.string.guardar));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String newUsername = nameInput.getText().toString().trim();
                    // Trimmed text matches the empty pattern only when nothing but whitespace was
                    // typed. Example: "  " becomes "" and the click does nothing, leaving the
                    // dialog open.
                    if (newUsername.matches("")) {
                        return;
                    }
                    SyncRunner.run(AdvancedChildActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess()
                        {
                            // The loader appears only once the pre-check has passed; both save
                            // callbacks hide it.
                            loader.showWait();
                            ActivationSettings.save(DeviceManager.SELECTED, newUsername, new SyncCallback() {
                                @Override
                                public boolean onError() {
                                    loader.hideWait(true);
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                     loader.hideWait(true);
                                     // The dialog closes only on a successful save, so after an
                                     // error the typed name is still there to retry.
                                     dialog.dismiss();
                                }
                            });
                        }
                    });
                }
            });
            Button btnCancelar = dialog.findViewById(R.id.btnCancel);
            btnCancelar.setText(getString(R.string.cancelar));
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        catch (Exception exc) {
            return;
        }
    }

    /**
     * Final confirmation for the desktop reset. The reset runs from onPositive (yes); onNegative does
     * nothing.
     */
    public void confirmClearDevice() {
        try {
            ConfirmDialog dlgYesNo = new ConfirmDialog(this);
            dlgYesNo.showConfirmDialog(getResources().getString(R.string.areyousure), new PositiveNegativeCallback() {
                @Override
                public void onNegative() {
                }

                @Override
                public void onPositive() {
                    // Reached after the PIN is accepted for list mode 4. The reset runs only if
                    // SyncRunner succeeds; a failed check leads to nothing further from this
                    // class.
                    SyncRunner.run(AdvancedChildActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // The arguments 1 and null are passed as they stand. With no callback,
                            // this screen shows no loader and does not react when the reset
                            // completes.
                            ActivationSettings.resetDesktop(DeviceManager.SELECTED, 1, null);
                        }
                    });
                }
            });
        }
        catch (Exception e) {}

    }

    /**
     * Handles list mode 6 by delegating to showClearConfigDialog.
     */
    public void showClearDataDialog() {
        showClearConfigDialog();
    }

    /**
     * Reached after the PIN is accepted for list mode 5. Two dialogs run in a row: a generic
     * confirmation, then a factory-reset warning whose OK runs SyncRunner and
     * ActivationSettings.factoryReset. Cancel on either dialog ends the chain with nothing sent.
     */
    public void showConfirmRestoreDialog()
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.confirm);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.areyousurenorm);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        // The shared layout includes an input field that this confirmation does not use, so it is
        // hidden.
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.si));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first dialog closes before the warning is built, so only one of the two is
                // on screen at a time.
                dialog.dismiss();


                final Dialog tempDialog = new Dialog(AdvancedChildActivity.this);
                try {
                    tempDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                catch (Exception exc) {
                    Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
                }
                tempDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tempDialog.setCancelable(true);
                tempDialog.setContentView(R.layout.dialogo_nuevoregistro);
                TextView txtTitle = tempDialog.findViewById(R.id.txtTitulo);
                txtTitle.setText(R.string.aviso);
                TextView txtMsg = tempDialog.findViewById(R.id.txtMsg);
                txtMsg.setText(R.string.msgrestablecerfabric);
                EditText input = tempDialog.findViewById(R.id.nuevoRegistro);
                input.setVisibility(View.GONE);
                Button btnOk = tempDialog.findViewById(R.id.btnOk);
                btnOk.setText(getString(R.string.ok));
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The warning is closed before the pre-check. If the check fails, no
                        // dialog is left open and the user starts again from the list.
                        tempDialog.dismiss();


                        SyncRunner.run(AdvancedChildActivity.this, new SyncCallback() {
                            @Override
                            public boolean onError() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                // factoryReset runs only after the pre-check passes, and nothing
                                // in this chain shows the loader.
                                ActivationSettings.factoryReset(DeviceManager.SELECTED, new SyncCallback() {
                                    @Override
                                    public boolean onError() {
                                        return false;
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // finishAffinity closes this activity together with the
                                        // activities below it in the task that share its affinity,
                                        // not just this screen.
                                        finishAffinity();
                                    }
                                });
                            }
                        });

                    }
                });
                Button btnCancelar = tempDialog.findViewById(R.id.btnCancel);
                btnCancelar.setText(getString(R.string.no));
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tempDialog.dismiss();
                    }
                });
                tempDialog.show();

            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setText(getString(R.string.cancelar));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * parentConfig == 1 clears the parent-side config and childConfig == 1 clears the child-side
     * config. Any other value skips that part. Example: (0, 1) clears only the child config.
     */
    public void applyReset(final int parentConfig, final int childConfig) {
        try {
            final Dialog dialog = new Dialog(this);
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception exc) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_nuevoregistro);
            TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
            txtTitle.setText(R.string.confirm);
            TextView txtMsg = dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.areyousurenorm);
            EditText input = dialog.findViewById(R.id.nuevoRegistro);
            input.setVisibility(View.GONE);
            Button btnOk = dialog.findViewById(R.id.btnOk);
            btnOk.setText(getString(R.string.si));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike most confirmation dialogs here, OK does not dismiss first. The dialog
                    // stays up during the pre-check and closes only on success, so after a failed
                    // check the user can tap OK again or cancel.
                    SyncRunner.run(AdvancedChildActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // The dialog closes before the clears are issued; they run only inside
                            // this success callback.
                            dialog.dismiss();
                            if (parentConfig == 1) {
                                // Each clear call gets no result callback, so the screen neither
                                // waits for the outcome nor reports it.
                                ActivationSettings.clearParentConfig(DeviceManager.SELECTED);
                            }
                            if (childConfig == 1) {
                                ActivationSettings.clearChildConfig(DeviceManager.SELECTED, null);
                            }
                        }
                    });
                }
            });
            Button btnCancelar = dialog.findViewById(R.id.btnCancel);
            btnCancelar.setText(getString(R.string.cancelar));
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        catch (Exception e) {}
    }

    /**
     * Browsing history, call history and location are each cleared only when their flag is 1.
     * Example: (0, 1, 0) clears call history only.
     */
    public void applyResetWithOptions(final int browsingHistory, final int callHistory, final int location) {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.confirm);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.areyousurenorm);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.si));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in applyReset, the dialog stays open while SyncRunner runs and is dismissed
                // only after the clears are issued.
                SyncRunner.run(AdvancedChildActivity.this, new SyncCallback() {
                    @Override
                    public boolean onError() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        // Calls are issued as call history, then browsing, then location, whatever
                        // the parameter order. Example: (1, 0, 1) clears browsing history and
                        // location but not calls.
                        if (callHistory == 1) {
                            CallHistorySync.clear(DeviceManager.SELECTED);
                        }
                        if (browsingHistory == 1) {
                            BrowsingHistorySync.clear(DeviceManager.SELECTED);
                        }
                        if (location == 1) {
                            LocationSync.clear(DeviceManager.SELECTED);
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setText(getString(R.string.cancelar));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a confirmation, runs the pre-check, then shows a second dialog with the factory-reset
     * warning text and an optional delete-user box. Its OK unlinks through ParentCloud with true
     * as the third argument, where the UnlinkConfirmCallback path passes lastParent instead.
     * Success closes the screen; failure leaves it open with nothing shown.
     */
    public void showUnlinkDialog(boolean showDeleteUser) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.confirm);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.areyousurenorm);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.si));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first dialog closes before the pre-check. If SyncRunner fails, the second
                // dialog is never built.
                dialog.dismiss();


                SyncRunner.run(AdvancedChildActivity.this, new SyncCallback() {
                    @Override
                    public boolean onError() {
                        return false;
                    }

                    @Override
                    public void onSuccess()
                    {
                        final Dialog tempDialog = new Dialog(AdvancedChildActivity.this);
                        try {
                            tempDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        catch (Exception exc) {
                            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
                        }
                        tempDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        tempDialog.setCancelable(true);
                        tempDialog.setContentView(R.layout.dialogo_unlink);
                        TextView txtTitle = tempDialog.findViewById(R.id.txtConfirmTitle);
                        txtTitle.setText(R.string.aviso);
                        TextView txtMsg = tempDialog.findViewById(R.id.txtConfirmMessage);
                        txtMsg.setText(R.string.msgrestablecerfabric);
                        TextView txtDeleteUser = tempDialog.findViewById(R.id.txtDeleteUser);
                        CheckBox deleteUserBox = tempDialog.findViewById(R.id.chDeleteUser);
                        // The delete-user label and box are shown together, and only when
                        // showDeleteUser is true.
                        int visibility = (showDeleteUser == true) ? View.VISIBLE : View.GONE;
                        txtDeleteUser.setVisibility(visibility);
                        deleteUserBox.setVisibility(visibility);
                        Button btnOk = tempDialog.findViewById(R.id.btnOk);
                        btnOk.setText(getString(R.string.ok));
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tempDialog.dismiss();
                                // The box counts only when it was offered. Example: showDeleteUser
                                // false gives false whatever the box reports; true with the box
                                // ticked gives true.
                                boolean deleteUserOnUnlink = (showDeleteUser && deleteUserBox.isChecked());
                                ParentCloud.unlinkDevice(AdvancedChildActivity.this, DeviceManager.SELECTED, true, "", false, deleteUserOnUnlink, new ParentCloud.SimpleCallback() {
                                    @Override
                                    public void onFailure() {
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Only a successful unlink closes the screen, through the
                                        // overridden finish with its slide-out animation.
                                        finish();
                                    }
                                });
                            }
                        });
                        Button btnCancelar = tempDialog.findViewById(R.id.btnCancel);
                        btnCancelar.setText(getString(R.string.no));
                        btnCancelar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tempDialog.dismiss();
                            }
                        });
                        tempDialog.show();
                    }
                });
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setText(getString(R.string.no));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reached after the PIN is accepted for list mode 11. lastParent is read from ParentList once,
     * when the dialog opens, and is handed together with the dialog and checkbox to
     * UnlinkClickListener, which carries the rest of the chain. Any exception while reading
     * parents or building the dialog ends the method without showing anything.
     */
    public void showUnlinkChildDialog(boolean showDeleteUser) 
    {
        try {
            ParentList parents = new ParentList(this, DeviceManager.SELECTED);
            final boolean lastParent = parents.isLastParent();
            final Dialog dialog = new Dialog(this);
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception exc) {
                Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_unlink);
            TextView txtDeleteUser = dialog.findViewById(R.id.txtDeleteUser);
            CheckBox deleteUserBox = dialog.findViewById(R.id.chDeleteUser);
            int visibility = (showDeleteUser == true) ? View.VISIBLE : View.GONE;
            txtDeleteUser.setVisibility(visibility);
            deleteUserBox.setVisibility(visibility);
            Button btnOk = dialog.findViewById(R.id.btnOk);
            btnOk.setText(getString(R.string.si));
            // OK is handled by a separate class. The checkbox state is read later, when
            // UnlinkConfirmCallback runs, not at the moment the dialog opens.
            btnOk.setOnClickListener(new UnlinkClickListener(this, 
                                                             dialog,
                                                             showDeleteUser,
                                                             deleteUserBox,
                                                             lastParent));
            Button btnCancelar = dialog.findViewById(R.id.btnCancel);
            btnCancelar.setText(getString(R.string.no));
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        catch (Exception exc) {
            return;
        }
    }

    /**
     * Every finish() call in this class, including those from the runnables and callbacks, plays
     * this slide-out, which mirrors the slide-in used when screens are opened from here.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * Posted by waitForSyncRunnable once the session is no longer active. An exception from finish
     * is swallowed here rather than thrown on the handler's looper.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                finish();
            }
            catch (Exception e) {}
        }
    };

    // Waits until the device list is synced; once unlinked, clears local settings and leaves the screen
    private Runnable waitForSyncRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Example: unlinked with an active session clears settings, deactivates, and runs
                // again 500 ms later. If the session is then inactive, settings are cleared once
                // more and finishRunnable runs after another 500 ms.
                if (SyncManager.isUnlinked() == true) {
                    AppSettings info = AppSettings.getInstance(AdvancedChildActivity.this);
                    // Local settings are wiped as soon as the link state is confirmed, before the
                    // sign-out.
                    info.clearAll();
                    // The session is signed out and checked again every 500 ms until it is gone.
                    // Only then does the screen close.
                    if (SessionStore.isActive() == true) {
                        SessionStore.deactivate();
                        handler.postDelayed(waitForSyncRunnable, 500);
                    }
                    else {
                        handler.postDelayed(finishRunnable, 500);
                    }
                }
                else {
                    DeviceManager manager = new DeviceManager(AdvancedChildActivity.this);
                    // Polls every 100 ms only while the device list is still empty. Once devices
                    // appear while still linked, polling stops and the screen stays open.
                    if (manager.isEmpty() == true)
                        handler.postDelayed(waitForSyncRunnable, 100);
                }
            }
            catch (Exception e) {}
        }
    };


    /**
     * Swipe-to-refresh entry point. refreshFromServer itself stops the spinner in each of its
     * branches.
     */
    @Override
    public void onRefresh()
    {
        try {
            refreshFromServer();
        }
        catch (Exception exc) {
            return;
        }
    }


    /**
     * Information-only dialog. Its title string, borrarhistint, is also the label of the browsing
     * row in showResetChoiceDialog. OK just closes it, Cancel is hidden, and v is not read.
     */
    public void info1(View v) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.borrarhistint);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgborrarhistint);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled borrarconfpadre, the same string as the parent-config row in
     * showClearConfigDialog. OK closes it, Cancel is hidden, and v is not read.
     */
    public void info10(View v) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.borrarconfpadre);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgconfpadre);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled borrarconfhijo, the same string as the child-config row in
     * showClearConfigDialog. OK closes it, Cancel is hidden, and v is not read.
     */
    public void info11(View v) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.borrarconfhijo);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgconfhijo);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled borrarhistllam, the same string as the calls row in
     * showResetChoiceDialog. OK closes it, Cancel is hidden, and v is not read.
     */
    public void info2(View v) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.borrarhistllam);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgborrarhistllam);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled borrargeoloc, the same string as the location row in
     * showResetChoiceDialog. OK closes it, Cancel is hidden, and v is not read.
     */
    public void info3(View v)
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.borrargeoloc);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgborrargeoloc);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled restablecerdesktop, the same string as the list row for mode
     * 4. OK closes it, Cancel is hidden, and v is not read.
     */
    public void info4(View v) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.restablecerdesktop);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgrestablecerdesktop);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled restablecerfabric, the label of the mode 5 row. Its message,
     * msgrestablecerfabric, is also the warning shown by showConfirmRestoreDialog and
     * showUnlinkDialog.
     */
    public void info5(View v)
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.restablecerfabric);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgrestablecerfabric);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled restablecerphonekid, the same string as the list row for mode
     * 6. OK closes it, Cancel is hidden, and v is not read.
     */
    public void info6(View v) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.restablecerphonekid);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgrestablecerphonekid);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Information-only dialog titled liberarborr, a string no other method in this class uses. OK
     * closes it, Cancel is hidden, and v is not read.
     */
    public void info7(View v) 
    {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView txtTitle = dialog.findViewById(R.id.txtTitulo);
        txtTitle.setText(R.string.liberarborr);
        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.msgliberar);
        EditText input = dialog.findViewById(R.id.nuevoRegistro);
        input.setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Called through BackKeyListener; closes the screen with the overridden finish.
     */
    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        session = SyncManager.getInstance(this);
        // Built before the null check, so it exists even when session is null and onResume can
        // still show it.
        syncNotifier = new WaitDialog2(this, this);
        if (session == null) return;
        try
        {
            AppSettings.getInstance(this);
            session.addListener(syncListener);
            setContentView(R.layout.activity_ajustes_avanzados);
            loader = new WaitDialog(this, this);
            titleView = ToolbarHelper.buildToolbarBar(
                    null,
                    this,
                    this.getString(R.string.ajustesavanzados),
                    headerListener);
            updateHeader();
            listView = this.findViewById(R.id.listaAjusAvan);
            refreshLayout = findViewById(R.id.swipeRefreshLayout);
            refreshLayout.setOnRefreshListener(this);
            // options and listView must both be set before reloadOptions, which clears the list
            // and sets the adapter on listView.
            options = new ArrayList<AdvancedOptions>();
            reloadOptions();
        }
        catch (Exception exc) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_advanced, menu);
        // mnuUpdate is forced visible; choosing it runs refreshFromServer from
        // onOptionsItemSelected.
        MenuItem itemUpdate = menu.findItem(R.id.mnuUpdate);
        itemUpdate.setVisible(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The post-unlink poll must not outlive the screen.
        handler.removeCallbacksAndMessages(null);
        try {
            // If onCreate returned early, loader is null here, and the exception also skips
            // removeListener.
            loader.hideWait(true);
            session.removeListener(syncListener);
        } catch (Exception e) {}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AppSettings info = AppSettings.getInstance(this);
        // Clicks from any list other than listView are ignored.
        if (parent == listView) {
            // The adapter's item id, not the raw position, picks the row. Both give the same row
            // only while the adapter's ids equal their positions.
            int index = (int) parent.getItemIdAtPosition(position);
            AdvancedOptions option = options.get(index);
            // All callbacks are built on every click, but only the one matching option.mode is
            // handed to SyncRunner.
            SyncCallback renameCallback = new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    showChangeUsernameDialog();
                }
            };
            SyncCallback resetDesktopCallback = new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess()
                {
                    // With this PinDialog, the next step runs only from onPinAccepted. onCancelled and
                    // onNewPin do nothing.
                    new PinDialog(AdvancedChildActivity.this).showPinDialog(0, new StatusCallback() {
                        @Override
                        public void onRejected() {
                        }

                        @Override
                        public void onNewPin(String message) {
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPinAccepted() {
                            confirmClearDevice();
                        }
                    });
                }
            };
            SyncCallback factoryResetCallback = new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess()
                {
                    new PinDialog(AdvancedChildActivity.this).showPinDialog(0, new StatusCallback() {
                        @Override
                        public void onRejected() {
                        }

                        @Override
                        public void onNewPin(String message) {
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPinAccepted() {
                            // Same PIN gate as mode 4; acceptance opens the two-step factory-reset
                            // confirmation.
                            showConfirmRestoreDialog();
                        }
                    });
                }
            };
            SyncCallback clearConfigCallback = new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    // No PIN is asked here. It is asked after the rows are chosen, inside
                    // showClearConfigDialog.
                    showClearDataDialog();
                }
            };
            SyncCallback clearHistoryCallback = new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    // As with mode 6, the PIN is asked later, inside showResetChoiceDialog, once
                    // rows are ticked.
                    showClearAllDataDialog();
                }
            };
            SyncCallback unlinkCallback = new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess()
                {
                    new PinDialog(AdvancedChildActivity.this).showPinDialog(0, new StatusCallback() {
                        @Override
                        public void onRejected() {
                        }

                        @Override
                        public void onNewPin(String message) {
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPinAccepted() {
                            DeviceManager manager = new DeviceManager(AdvancedChildActivity.this);
                            // The delete-user choice is offered only when moreThanOne returns
                            // false. The value is fixed before the unlink dialog opens.
                            boolean showDeleteUser = (manager.moreThanOne() == false);
                            showUnlinkDialog(showDeleteUser);
                        }
                    });
                }
            };
            SyncCallback unlinkChildCallback = new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess()
                {
                    new PinDialog(AdvancedChildActivity.this).showPinDialog(0, new StatusCallback() {
                        @Override
                        public void onRejected() {
                        }

                        @Override
                        public void onNewPin(String message) {
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPinAccepted() {
                            DeviceManager manager = new DeviceManager(AdvancedChildActivity.this);
                            // Same delete-user rule as mode 8, but this path goes to
                            // showUnlinkChildDialog and so to UnlinkClickListener.
                            boolean showDeleteUser = (manager.moreThanOne() == false);
                            showUnlinkChildDialog(showDeleteUser);
                        }
                    });
                }
            };
            // Modes 1, 10 and 12 open screens directly without SyncRunner, while 2, 4, 5, 6, 7, 8
            // and 11 start with it. A mode with no case, such as 3 or 9, falls to default and does
            // nothing.
            switch (option.mode)
            {
                default:
                    break;
                case 1:
                {
                    Intent i = new Intent(this, LockLayoutSettingsActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                }
                break;
                case 2:
                {
                    // Rename has only the SyncRunner gate, with no PIN.
                    SyncRunner.run(this, renameCallback);
                    break;
                }
                case 4:
                {
                    SyncRunner.run(this, resetDesktopCallback);
                    break;
                }
                case 5:
                {
                    SyncRunner.run(this, factoryResetCallback);
                    break;
                }
                case 6:
                {
                    SyncRunner.run(this, clearConfigCallback);
                    break;
                }
                case 7:
                {
                    SyncRunner.run(this, clearHistoryCallback);
                    break;
                }
                case 8:
                {
                    SyncRunner.run(this, unlinkCallback);
                    break;
                }
                case 10:
                {
                    openOtherParents();
                    break;
                }
                case 11:
                {
                    SyncRunner.run(this, unlinkChildCallback);
                    break;
                }
                case 12:
                {
                    // Opened without the slide transition that modes 1 and 10 use.
                    Intent i = new Intent(this, ActivitySOS.class);
                    startActivity(i);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The update item refreshes from the server, and the call still falls through to super for
        // every item.
        if (id == R.id.mnuUpdate) {
            refreshFromServer();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        try {
            // With isActive false, onConnectionChanged leaves the notifier alone. The notifier is
            // then hidden, and onResume shows it again if the device is still offline.
            isActive = false;
            session.removeListener(syncListener);
            syncNotifier.hide(true);
        }
        catch (Exception exc) {
            return;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Two separate try blocks are used, so a failure in the offline check does not stop the
        // rows from being rebuilt or the listener from being re-added.
        try {
            isActive = true;
            ToolbarHelper.fixToolbarWidth(this);
            // Checked on every resume because onPause hid the notifier. When online nothing is
            // shown, and later changes are left to onConnectionChanged.
            boolean online = NetworkMonitor.isOnline(this);
            if (online == false) {
                syncNotifier.show();
            }
        } catch (Exception e) { }
        try {
            reloadOptions();
            listView.setAdapter(adapter);
            session.addListener(syncListener);
        }
        catch (Exception exc) {
            return;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Rebuilds the rows from scratch. Non-admin parents get three rows, modes 1, 4 and 11; admins
     * get nine, in the order 10, 1, 12, 2, 4, 5, 6, 7, 11. The last constructor argument is the
     * mode onItemClick switches on. The third comes from AppSettings for modes 10, 1 and 12 and is
     * the literal 2 for the rest. A new adapter is set each time.
     */
    public void reloadOptions() {
        try {
            AppSettings info = AppSettings.getInstance(this);
            // Computed before clear, so an exception here, such as getParent returning null,
            // leaves the previous rows in place and is only logged.
            boolean isAdmin = new ParentList(this, DeviceManager.SELECTED).getParent().admin != 0;
            options.clear();
            if (isAdmin)
                options.add(new AdvancedOptions (
                getString(R.string.menuotherparents),
                R.drawable.ic_text_fields_black_24dp,
                info.getAjustesAvanCheck(),
                10));
            options.add(new AdvancedOptions (
                getString(R.string.ajustesbloqueo),
                R.drawable.ic_phonelink_lock_black_24dp,
                info.getAjustesAvanCheck(),
                1));
            if (isAdmin)
                options.add(new AdvancedOptions (
                    getString(R.string.sos),
                    R.drawable.ic_report_black_24dp,
                    AppSettings.getInstance(this).getSosCheck(),
                    12));
            if (isAdmin)
                options.add(new AdvancedOptions (
                getString(R.string.modifnombre),
                R.drawable.ic_text_fields_hijo_black_24dp,
                2,
                2));
            options.add(new AdvancedOptions (
                    getString(R.string.restablecerdesktop),
                    R.drawable.baseline_dialpad_black_24,
                    2,
                    4));
            if (isAdmin)
                options.add(new AdvancedOptions (
                    getString(R.string.restablecerfabric),
                    R.drawable.baseline_settings_backup_restore_black_24,
                    2,
                    5));
            if (isAdmin)
                options.add(new AdvancedOptions (
                    getString(R.string.restablecerphonekid),
                    R.drawable.baseline_restore_from_trash_black_24,
                    2,
                    6));
            if (isAdmin)
                options.add(new AdvancedOptions (
                    getString(R.string.borrarhist),
                    R.drawable.baseline_restore_black_24,
                    2,
                    7));
            options.add(new AdvancedOptions (
                    getString(R.string.desvincular),
                    R.drawable.icon_remove,
                    2,
                    11));
            adapter = new OptionsAdapter(this, options);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        catch(Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
    }

    /**
     * Reached from list mode 6. Shows two checkable rows, parent config and child config, and
     * keeps OK disabled until at least one is ticked. OK then closes the dialog and asks for the
     * PIN; once the PIN is accepted, applyReset opens its own confirmation with the ticked flags.
     */
    public void showClearConfigDialog()
    {
        AppSettings.getInstance(this);
        // The click listeners read opts through anyChecked. Both slots are filled before
        // dialog.show, so no click can find an empty slot.
        final CheckedTextView[] opts = new CheckedTextView[2];
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_borrardatos_conf);
        final Button btnOk = dialog.findViewById(R.id.btnOk);
        // In this layout the parent-config view sits in the layBorr row and the child-config view
        // in lay2. Each tap swaps the row background between layerlist and layerlist_pressed to
        // match the tick.
        final LinearLayout childConfigRow = dialog.findViewById(R.id.lay2);
        final LinearLayout parentConfigRow = dialog.findViewById(R.id.layBorr);
        final CheckedTextView parentConfigView = dialog.findViewById(R.id.reestablecerEscritorio);
        parentConfigView.setText(getString(R.string.borrarconfpadre));
        parentConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentConfigView.isChecked()) {
                    parentConfigView.setChecked(false);
                    parentConfigRow.setBackgroundResource(R.drawable.layerlist);
                }
                else {
                    parentConfigView.setChecked(true);
                    parentConfigRow.setBackgroundResource(R.drawable.layerlist_pressed);
                }
                btnOk.setEnabled(anyChecked(opts));
            }
        });
        opts[0] = parentConfigView;
        final CheckedTextView childConfigView = dialog.findViewById(R.id.reestablecerFabric);
        childConfigView.setText(getString(R.string.borrarconfhijo));
        childConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (childConfigView.isChecked()) {
                    childConfigView.setChecked(false);
                    childConfigRow.setBackgroundResource(R.drawable.layerlist);
                }
                else {
                    childConfigView.setChecked(true);
                    childConfigRow.setBackgroundResource(R.drawable.layerlist_pressed);
                }
                btnOk.setEnabled(anyChecked(opts));
            }
        });
        opts[1] = childConfigView;
        // OK starts disabled because both rows start unticked.
        btnOk.setEnabled(false);
        btnOk.setText(getString(R.string.borrar));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticks are read from the dismissed dialog's views after the PIN is accepted.
                // A rejected or cancelled PIN drops the selection, and the dialog is not reopened.
                dialog.dismiss();
                new PinDialog(AdvancedChildActivity.this)
                        .showPinDialog(0,
                                new StatusCallback() {
                                    @Override
                                    public void onRejected() {

                                    }

                                    @Override
                                    public void onNewPin(String message) {

                                    }

                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onPinAccepted() {
                                        // childConfigView is the child-config row and parentConfigView
                                        // the parent-config row. applyReset takes parent first, then
                                        // child. Example: only parent config ticked gives
                                        // applyReset(1, 0).
                                        int flagChild = childConfigView.isChecked() ? 1 : 0;
                                        int flagParent = parentConfigView.isChecked() ? 1 : 0;
                                        // The toast is shown if no row is ticked when the PIN is
                                        // accepted.
                                        if (flagChild == 1 || flagParent == 1) {
                                            applyReset(flagParent, flagChild);
                                        }
                                        else {
                                            Toast.makeText(
                                                    AdvancedChildActivity.this,
                                                    getString(R.string.nadaselect),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setText(getString(R.string.no));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Handles list mode 7 by delegating to showResetChoiceDialog.
     */
    public void showClearAllDataDialog() {
        showResetChoiceDialog();
    }

    /**
     * Shows up to three checkable rows: calls, location, and browsing history, the last only when
     * getExisteNav is true for the selected device. OK stays disabled until a row is ticked. After
     * the PIN is accepted, the ticks become 0/1 flags for applyResetWithOptions. Example: calls
     * and location ticked with no browsing row gives applyResetWithOptions(0, 1, 1).
     */
    public void showResetChoiceDialog()
    {
        final AppSettings settings = AppSettings.getInstance(this);
        final CheckedTextView[] opts = new CheckedTextView[3];
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception exc) {
            Log.d("AdvancedMainActivity", Log.getStackTraceString(exc));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialogo_borrardatos);
        final Button btnOk = dialog.findViewById(R.id.btnOk);
        // This layout uses some of the same ids as showClearConfigDialog's layout, for other rows.
        // Calls are in lay1 with view reestablecerFabric, location in lay2 with
        // reestablecerPhoneKid, and browsing in layBorr with reestablecerEscritorio.
        final LinearLayout callsRow = dialog.findViewById(R.id.lay1);
        final LinearLayout locationRow = dialog.findViewById(R.id.lay2);
        final LinearLayout browsingRow = dialog.findViewById(R.id.layBorr);
        final CheckedTextView callsView = dialog.findViewById(R.id.reestablecerFabric);
        callsView.setText(getString(R.string.borrarhistllam));
        callsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callsView.isChecked()) {
                    callsView.setChecked(false);
                    callsRow.setBackgroundResource(R.drawable.layerlist);
                }
                else {
                    callsView.setChecked(true);
                    callsRow.setBackgroundResource(R.drawable.layerlist_pressed);
                }
                btnOk.setEnabled(anyChecked(opts));
            }
        });
        opts[0] = callsView;
        final CheckedTextView locationView = dialog.findViewById(R.id.reestablecerPhoneKid);
        locationView.setText(getString(R.string.borrargeoloc));
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationView.isChecked())
                {
                    locationView.setChecked(false);
                    locationRow.setBackgroundResource(R.drawable.layerlist);
                }
                else
                {
                    locationView.setChecked(true);
                    locationRow.setBackgroundResource(R.drawable.layerlist_pressed);
                }
                btnOk.setEnabled(anyChecked(opts));
            }
        });
        opts[1] = locationView;
        // Declared final so the click listeners can capture it. It stays null when the browsing
        // row is hidden, a case that both anyChecked and the PIN callback handle.
        final CheckedTextView browsingView;
        if (settings.getExisteNav(DeviceManager.SELECTED) == true)
        {
            browsingView = dialog.findViewById(R.id.reestablecerEscritorio);
            browsingView.setText(getString(R.string.borrarhistint));
            browsingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browsingView.isChecked()) {
                        browsingView.setChecked(false);
                        browsingRow.setBackgroundResource(R.drawable.layerlist);
                    }
                    else {
                        browsingView.setChecked(true);
                        browsingRow.setBackgroundResource(R.drawable.layerlist_pressed);
                    }
                    btnOk.setEnabled(anyChecked(opts));
                }
            });
        }
        else {
            // Without browsing data for the device, the whole row is removed from view and its
            // slot in opts stays null.
            browsingRow.setVisibility(View.GONE);
            browsingView = null;
        }
        opts[2] = browsingView;
        btnOk.setText(getString(R.string.borrar));
        btnOk.setEnabled(false);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new PinDialog(AdvancedChildActivity.this)
                        .showPinDialog(0,
                                new StatusCallback() {
                                    @Override
                                    public void onRejected() {

                                    }

                                    @Override
                                    public void onNewPin(String message) {

                                    }

                                    @Override
                                    public void onCancelled() {

                                    }

                                    @Override
                                    public void onPinAccepted() {
                                        int flagNav = 0;
                                        // Checks for null first because browsingView is absent
                                        // when the row was hidden.
                                        if (browsingView != null && browsingView.isChecked()) flagNav = 1;
                                        int flagCalls = callsView.isChecked() ? 1 : 0;
                                        int flagLocation = locationView.isChecked() ? 1 : 0;
                                        // A dialog whose only ticked row is browsing still passes
                                        // here, since flagNav counts like the other two.
                                        if (flagNav == 1 || flagCalls == 1 || flagLocation == 1) {
                                            applyResetWithOptions(flagNav, flagCalls, flagLocation);
                                        }
                                        else {
                                            Toast.makeText(
                                                    AdvancedChildActivity.this,
                                                    getString(R.string.nadaselect),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
            }
        });
        Button btnCancelar = dialog.findViewById(R.id.btnCancel);
        btnCancelar.setText(getString(R.string.no));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
