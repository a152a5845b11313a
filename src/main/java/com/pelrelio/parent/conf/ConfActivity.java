/*
 * Shows and edits the restriction settings of the device in DeviceManager.SELECTED, using values
 * read from AppSettings. onCreate finds the views, attaches listeners and starts
 * DeviceSettingsSync inside SyncRunner.run, with this activity as the NodeSyncListener. The save
 * start, data change, save finish and cancel callbacks then show or hide a spinner and redraw the
 * screen. refreshButtons copies the stored values into toggles, texts and bars, then calls
 * loadElements to rebuild the grid. Toggle, grid, bar and call-rule actions send their change
 * through DeviceSettingsSync inside a SyncRunner.run success callback. syncListener is registered
 * in onResume and removed in onPause, and the resumed flag gates the dialogs while paused.
 */
package com.pelrelio.parent.conf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.DeviceSettingsSync;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;

/**
 * Acts as the NodeSyncListener passed to DeviceSettingsSync.start, as the click listener of the
 * settings grid, and as the BackKeyListener implementation handed to WaitDialog2 in onCreate.
 */
public class ConfActivity extends AppCompatActivity implements NodeSyncListener, AdapterView.OnItemClickListener, BackKeyListener {
    /**
     * Set in onCreate. When it is null, onCreate skips the whole layout setup and every view field
     * stays null.
     */
    private SyncManager syncManager = null;
    /**
     * Waiting dialog shown while the network is offline. It is created before the syncManager
     * check, so it exists even when the layout is not set up.
     */
    private WaitDialog2 syncController = null;
    /**
     * True between onResume and onPause. While it is false, showProgress and the connection-change
     * handler do nothing.
     */
    private boolean resumed = false;

    /**
     * Rebuilt by loadElements, so it always holds the nine grid entries in the order the adapter
     * draws them. onItemClick reads it by the clicked position.
     */
    private ArrayList<Elementos> elements;
    private ElementosAdapter adapter;

    private GridView configList;
    /**
     * At most one spinner is kept here. showProgress dismisses any earlier one before it creates a
     * new one, and hideProgress sets the field back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * For each of these buttons, the activated state mirrors a stored setting. The tag under
     * R.id.help_show_item records the drawable currently shown.
     */
    private ImageButton limitButton, muteButton, accessPhoneButton, freeDateButton;
    private TextView incomingText, outgoingText;
    private TextView titleView;
    private SeekBar brightnessBar, volumeBar;
    /**
     * Save item taken from the options menu. It stays null until onCreateOptionsMenu runs, so
     * every use first checks it for null.
     */
    private MenuItem menuItem;
    /**
     * Save icon applied to the menu item whenever a disquete flag is set in AppSettings.
     */
    private Drawable icon;
    private LinearLayout brightLayout;

    /**
     * Called from onSaveStarted and from the first sync in onCreate. It shows nothing while
     * paused, and any exception while building the dialog is swallowed.
     */
    private void showProgress() {
        try {
            if (!resumed) return;
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * The title text comes from the stored name and the connected flag of the selected device.
     * ToolbarHelper formats both onto the title view built in onCreate.
     */
    private void updateTitle() {
        try {
            final AppSettings appSettings = AppSettings.getInstance(ConfActivity.this);
            String childName = appSettings.getHijoNombre(DeviceManager.SELECTED);
            boolean connected = appSettings.getConectado(DeviceManager.SELECTED);
            ToolbarHelper.setStatusText(this, titleView, childName, connected);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the stored settings of the selected device into the screen. Most sections have their
     * own try, so a failure in one leaves the others to run. The volume section is guarded only by
     * the outer try, and an exception there stops the rest of the method, loadElements included.
     */
    private void refreshButtons() {
        try {
            final AppSettings appSettings = AppSettings.getInstance(ConfActivity.this.getApplicationContext());
            String txtConfiguracionEntrantes = "";
            String txtConfiguracionSalientes = "";

            try {
                boolean accessPhoneEnabled = appSettings.getAccesoTlfnoPerm(DeviceManager.SELECTED);
                // setActivated is called only when the state differs. The image and tag then
                // follow whatever state the button ends up with.
                if (accessPhoneButton.isActivated() != accessPhoneEnabled) {
                    accessPhoneButton.setActivated(accessPhoneEnabled);
                }
                if (accessPhoneButton.isActivated()) {
                    accessPhoneButton.setImageResource(R.drawable.activated);
                    accessPhoneButton.setTag(R.id.help_show_item, R.drawable.activated);
                } else {
                    accessPhoneButton.setImageResource(R.drawable.desactivated);
                    accessPhoneButton.setTag(R.id.help_show_item, R.drawable.desactivated);
                }
                // When phone access is not permitted, access level 0 is also sent through
                // DeviceSettingsSync, so the synced value matches the button.
                if (!accessPhoneEnabled) DeviceSettingsSync.setAccess(DeviceManager.SELECTED, 0);
            } catch (Exception ex) {
                // If reading the setting throws, the button is left activated.
                Log.d("Genio", Log.getStackTraceString(ex));
                accessPhoneButton.setActivated(true);
            }

            try {
                // The first flag equal to 1 wins, in this order: allow calls, allow all, whitelist
                // block, blacklist block. For example, allow-all 1 with blacklist 1 shows the
                // allow-all text. If no flag is 1, the text is empty.
                if (appSettings.getPermitirLlamadasEnt(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionEntrantes = getString(R.string.permitirentrantes);
                } else if (appSettings.getPermitirTodoEnt(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionEntrantes = getString(R.string.permitirtodoent);
                } else if (appSettings.getBloqueWhitelistEnt(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionEntrantes = getString(R.string.bloquewhitelistent);
                } else if (appSettings.getBloqueoBlacklistEnt(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionEntrantes = getString(R.string.bloqueoblacklistent);
                }
                // The text is replaced only when it differs, so a refresh with no change does not
                // reset the view.
                if (!txtConfiguracionEntrantes.equals(incomingText.getText().toString())) {
                    incomingText.setText(txtConfiguracionEntrantes);
                }
            } catch (Exception ex) {
            }

            try {
                // Same rule as for incoming calls, using the outgoing flags and texts.
                if (appSettings.getPermitirLlamadasSal(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionSalientes = getString(R.string.permitirsalientes);
                } else if (appSettings.getPermitirTodoSal(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionSalientes = getString(R.string.permitirtodosal);
                } else if (appSettings.getBloqueWhitelistSal(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionSalientes = getString(R.string.bloquewhitelistsal);
                } else if (appSettings.getBloqueoBlacklistSal(DeviceManager.SELECTED) == 1) {
                    txtConfiguracionSalientes = getString(R.string.bloqueoblacklistsal);
                }
                if (!txtConfiguracionSalientes.equals(outgoingText.getText().toString())) {
                    outgoingText.setText(txtConfiguracionSalientes);
                }
            } catch (Exception ex) {
            }

            try {
                if (appSettings.getBrillo(DeviceManager.SELECTED) == 0) {
                }
                brightLayout.setVisibility(View.GONE);
            } catch (Exception ex) {
            }

            try {
                // A stored brightness of -1 means the limit is on. For example, -1 activates the
                // button and disables the bar, while 120 deactivates it and enables the bar.
                boolean limitBright = appSettings.getBrillo(DeviceManager.SELECTED) == -1 ? true : false;
                if (limitButton.isActivated() != limitBright) limitButton.setActivated(limitBright);
                if (limitButton.isActivated()) {
                    brightnessBar.setEnabled(false);
                    limitButton.setImageResource(R.drawable.activated);
                    limitButton.setTag(R.id.help_show_item, R.drawable.activated);
                } else {
                    brightnessBar.setEnabled(true);
                    limitButton.setImageResource(R.drawable.desactivated);
                    limitButton.setTag(R.id.help_show_item, R.drawable.desactivated);
                }
                // The brightness bar ranges from 0 to 254.
                brightnessBar.setMax(254);
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                limitButton.setActivated(false);
            }

            int volume = appSettings.getVolumen(DeviceManager.SELECTED);
            // A stored volume of -1 means muted. Any other value is used as the bar position.
            boolean muteVolume = volume == -1 ? true : false;
            try {
                if (muteButton.isActivated() != muteVolume) muteButton.setActivated(muteVolume);
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                muteButton.setActivated(false);
            }

            // The maximum is set before the progress, so a value up to 100 is not clamped to an
            // older maximum.
            volumeBar.setMax(100);
            // While muted, the bar is disabled and shows the saved volume instead of -1. For
            // example, volume -1 with a saved value of 40 shows a disabled bar at 40.
            if (muteButton.isActivated()) {
                volumeBar.setEnabled(false);
                int volumeSave = appSettings.getVolumenSave(DeviceManager.SELECTED);
                volumeBar.setProgress(volumeSave);
                muteButton.setImageResource(R.drawable.activated);
                muteButton.setTag(R.id.help_show_item, R.drawable.activated);
            } else {
                volumeBar.setEnabled(true);
                volumeBar.setProgress(volume);
                muteButton.setImageResource(R.drawable.desactivated);
                muteButton.setTag(R.id.help_show_item, R.drawable.desactivated);
            }

            try {
                String activarHorario = appSettings.getDiffHoraNo(DeviceManager.SELECTED);
                // The value "@@" marks the free-date setting as on. Any other string turns it off,
                // and a failed read leaves it on.
                if (activarHorario.equalsIgnoreCase("@@")) {
                    freeDateButton.setActivated(true);
                } else {
                    freeDateButton.setActivated(false);
                }
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                freeDateButton.setActivated(true);
            }

            if (freeDateButton.isActivated()) {
                freeDateButton.setImageResource(R.drawable.activated);
                freeDateButton.setTag(R.id.help_show_item, R.drawable.activated);
            } else {
                freeDateButton.setImageResource(R.drawable.desactivated);
                freeDateButton.setTag(R.id.help_show_item, R.drawable.desactivated);
            }

            try {
                // The save item gets its icon and is enabled when either disquete flag is set.
                // This is skipped until the menu exists.
                if (getMenuItem() != null && (appSettings.getDisqueteConf(DeviceManager.SELECTED) || appSettings.getDisqueteHorario(DeviceManager.SELECTED))) {
                    getMenuItem().setIcon(getIcon());
                    getMenuItem().setEnabled(true);
                }
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }
            // The grid is rebuilt at the end of every refresh, so it reflects the same stored
            // values as the buttons.
            loadElements();
        } catch (Exception e) {
        }
    }

    /**
     * It checks for null and clears the field, so repeated calls, such as from both onDataChanged
     * and onSaveFinished, are harmless.
     */
    private void hideProgress() {

        try {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        } catch (Exception ex) {
        }

    }

    /**
     * End of a save reported by DeviceSettingsSync. The spinner shown by onSaveStarted is removed.
     */
    @Override
    public void onSaveFinished() {

        try {
            hideProgress();
        } catch (Exception ex) {
        }

    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    /**
     * Request code 100 sends the result to the incoming-call branch of onActivityResult.
     */
    public void abrirEntrantes(View view) {
        startActivityForResult(new Intent(this, ConfLlamadasEnt.class), 100);
    }

    /**
     * Request code 101 sends the result to the outgoing-call branch of onActivityResult.
     */
    public void abrirSalientes(View view) {
        startActivityForResult(new Intent(this, ConfLlamadasSal.class), 101);
    }

    @Override
    public void onSaveStarted() {
        try {
            showProgress();
        } catch (Exception ex) {
        }
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public void onSyncCancelled() {
        try {
            hideProgress();
        } catch (Exception ex) {
        }
    }

    /**
     * Views are redrawn from the new stored values before the spinner is removed, so the spinner
     * stays up until the screen is current.
     */
    @Override
    public void onDataChanged() {
        this.refreshButtons();
        this.hideProgress();
    }

    /**
     * Every close of this screen, whether by back, the up arrow or the waiting dialog, plays the
     * slide-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Pressing back while the waiting dialog is up closes the whole screen rather than only the
     * dialog.
     */
    @Override
    public void onBackPressedWhileWaiting() {
        this.finish();
    }

    /**
     * The rule editors return their choice in the "value" extra. A missing extra gives -1, and
     * negative values are ignored. A RESULT_OK without an Intent throws inside the try and is
     * dropped. After the rule is sent, only the grid is reloaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    final int value = data.getIntExtra("value", -1);
                    if (value >= 0) {
                        // The rule is sent only from the success callback of SyncRunner.run, never
                        // directly from the result.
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
                                        loadElements();
                                    }
                                }, 5);
                            }
                        });
                    }
                }
            }
            if (requestCode == 101) {
                if (resultCode == Activity.RESULT_OK) {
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
                                        loadElements();
                                    }
                                }, 5);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MenuItem item = getMenuItem();
        // The menu may not have been created yet.
        if (item != null) item.isEnabled();
        finish();
    }

    /**
     * All view setup depends on a non-null SyncManager. The listeners attached here all defer
     * their DeviceSettingsSync call to a SyncRunner.run success callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.syncManager = SyncManager.getInstance(this);
        this.syncController = new WaitDialog2(ConfActivity.this, this);
        if (this.syncManager != null) {
            setContentView(R.layout.activity_config);
            View layout = findViewById(R.id.baseLayout);
            final AppSettings appSettings = AppSettings.getInstance(ConfActivity.this.getApplicationContext());
            this.titleView = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.configuracion), new ToolbarHelper.ToolbarCallback() {
                @Override
                public void onTitleClick() {
                    try {
                        // The title tap shows the help popup built from
                        // R.array.help_configuration. The overlay tap does nothing extra.
                        ToolbarHelper.showPopup(ConfActivity.this, 64, R.array.help_configuration, new HelpOverlay.OnOverlayTapListener() {
                            @Override
                            public void onTapped(HelpOverlay overlay) {
                            }
                        });
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onInfoClick() {
                    try {
                        // The devices dialog opens only when its canShow check passes.
                        DevicesDialog dialog = new DevicesDialog(ConfActivity.this);
                        if (dialog.canShow()) {
                            dialog.show();
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            // Runs after buildToolbarBar, because titleView is only assigned by that call.
            this.updateTitle();

            this.configList = findViewById(R.id.listaConfig);

            this.limitButton = findViewById(R.id.limitar);

            this.accessPhoneButton = findViewById(R.id.accessotlfno);
            LinearLayout accessPhoneLayout = findViewById(R.id.layoutAccesoTelefono);
            // The phone-access row is hidden, but its button is still found and refreshed.
            accessPhoneLayout.setVisibility(View.GONE);

            this.freeDateButton = findViewById(R.id.fechalibre);

            this.brightnessBar = findViewById(R.id.seekBar);
            this.muteButton = findViewById(R.id.silenciar);
            this.volumeBar = findViewById(R.id.vol);

            this.incomingText = findViewById(R.id.txtEntrantes);
            this.outgoingText = findViewById(R.id.txtSalientes);

            // The save icon is set before refreshButtons reads it at the end of onCreate.
            this.setIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
            // The list must exist before refreshButtons calls loadElements. Otherwise clear would
            // throw and the grid would never be built.
            this.elements = new ArrayList<>();

            progressDialog = null;

            try {
                SyncRunner.run(this, new SyncCallback() {
                    @Override
                    public boolean onError() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        // The spinner goes up before the first sync starts, and onDataChanged or
                        // onSaveFinished takes it down. The first sync passes true, while later
                        // refreshes from syncListener pass false.
                        showProgress();
                        // Registers this activity as the NodeSyncListener, so start, finish, fail and
                        // cancel events arrive in the NodeSyncListener methods. onDestroy removes that
                        // registration.
                        DeviceSettingsSync.start(ConfActivity.this, DeviceManager.SELECTED, true, ConfActivity.this);
                    }
                });
            } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
            }

            this.accessPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SyncRunner.run(ConfActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // Reads the button state as last drawn by refreshButtons. Deactivated
                            // sends access level 0, activated sends level 3.
                            boolean value = accessPhoneButton.isActivated();
                            if (value == false) {
                                DeviceSettingsSync.setAccess(DeviceManager.SELECTED, 0);
                            } else {
                                DeviceSettingsSync.setAccess(DeviceManager.SELECTED, 3);
                            }
                        }
                    });
                }
            });

            this.limitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SyncRunner.run(ConfActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // Deactivated sends -1 with the current stored brightness and state 1.
                            // Activated sends the saved value with -1 and state 0. For example, a
                            // stored brightness of 120 on a deactivated button sends (-1, 120, 1).
                            boolean value = limitButton.isActivated();
                            if (value == false) {
                                int newBrightness = appSettings.getBrillo(DeviceManager.SELECTED);
                                DeviceSettingsSync.setBrightness(DeviceManager.SELECTED, -1, newBrightness, 1);
                            } else {
                                int newBrightness = appSettings.getBrilloValor(DeviceManager.SELECTED);
                                DeviceSettingsSync.setBrightness(DeviceManager.SELECTED, newBrightness, -1, 0);
                            }
                        }
                    });
                }
            });

            // The brightness row is hidden here, and again in refreshButtons and loadElements.
            this.brightLayout = findViewById(R.id.brightLayout);
            brightLayout.setVisibility(View.GONE);

            this.muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SyncRunner.run(ConfActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // Reads the state drawn before the click. Unmuted sends -1 with the
                            // current volume. Muted sends the bar position, which shows the saved
                            // volume, for both values.
                            boolean value = muteButton.isActivated();
                            if (!value) {
                                int newVolume = appSettings.getVolumen(DeviceManager.SELECTED);
                                DeviceSettingsSync.setVolume(DeviceManager.SELECTED, -1, newVolume);
                            } else {
                                int newVolume = volumeBar.getProgress();
                                DeviceSettingsSync.setVolume(DeviceManager.SELECTED, newVolume, newVolume);
                            }
                        }
                    });
                }
            });

            // Only the release of a drag sends a change, so one gesture gives one update instead
            // of one per step.
            this.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    SyncRunner.run(ConfActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // The released position is sent as both volume values. For example,
                            // releasing at 35 sends (35, 35).
                            int newVolume = seekBar.getProgress();
                            DeviceSettingsSync.setVolume(DeviceManager.SELECTED, newVolume, newVolume);
                        }
                    });
                }
            });

            this.freeDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SyncRunner.run(ConfActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // Deactivated sends "@@", which refreshButtons later reads as on.
                            // Activated sends "@".
                            boolean value = freeDateButton.isActivated();
                            String newValue;
                            if (value == false) {
                                newValue = "@@";
                            } else {
                                newValue = "@";
                            }
                            DeviceSettingsSync.setFreeDate(DeviceManager.SELECTED, newValue);
                        }
                    });
                }
            });

            // Draws the stored values right away, before the first sync from SyncRunner reports
            // back.
            this.refreshButtons();
        }
    }


    /**
     * Both menu items start hidden. The save item is kept through setMenuItem so refreshButtons
     * can enable it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_usodisp, menu);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        MenuItem menuItem = menu.findItem(R.id.mnuGuardar);
        menuItem.setVisible(false);
        setMenuItem(menuItem);

        AppSettings appSettings = AppSettings.getInstance(ConfActivity.this);
        // Same rule as in refreshButtons: either disquete flag sets the icon and enables the item.
        if (appSettings.getDisqueteConf(DeviceManager.SELECTED) || appSettings.getDisqueteHorario(DeviceManager.SELECTED)) {
            getMenuItem().setIcon(getIcon());
            getMenuItem().setEnabled(true);
        }


        return true;
    }

    /**
     * Also removes any spinner left showing, so it is not left attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            hideProgress();
            // Removes the NodeSyncListener registered by DeviceSettingsSync.start in onCreate.
            DeviceSettingsSync.removeListener(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs only inside the SyncRunner success callback, and only for clicks on the settings grid.
     * The clicked entry is found by comparing its label with resource strings, so the branches do
     * not depend on the grid order. An entry's count holds its current state, and for most entries
     * a count of 0 sends 1 while any other count sends 0.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        try {
            final AppSettings appSettings = AppSettings.getInstance(ConfActivity.this);
            SyncRunner.run(this, new SyncCallback() {
                @Override
                public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    if (parent == configList) {

                        // The night-mode entry has an inverted count, since loadElements gives it
                        // 1 when the stored brightness is 0.
                        if (elements.get(position).getLabel().equals(getString(R.string.modonoche))) {
                            if (elements.get(position).getCount() == 0) {
                                // Count 0 means the brightness is not 0. Brightness 0 is sent,
                                // along with the current value and a state of 0 when that value is
                                // positive, or 1 otherwise. For example, 120 sends (0, 120, 0) and
                                // -1 sends (0, -1, 1).
                                int brilloEstado = 0;
                                int brilloActual = appSettings.getBrillo(DeviceManager.SELECTED);
                                if (brilloActual > 0) brilloEstado = 0;
                                else brilloEstado = 1;
                                DeviceSettingsSync.setBrightness(DeviceManager.SELECTED, 0, brilloActual, brilloEstado);
                            } else {
                                // Leaving night mode depends on the stored brightness state. State
                                // 1 sends -1 for both values, and any other state restores the
                                // saved brightness value for both.
                                int brightState = appSettings.getBrilloEstado(DeviceManager.SELECTED);
                                if (brightState == 1) {
                                    DeviceSettingsSync.setBrightness(DeviceManager.SELECTED, -1, -1, 1);
                                } else {
                                    int brightValue = appSettings.getBrilloValor(DeviceManager.SELECTED);
                                    DeviceSettingsSync.setBrightness(DeviceManager.SELECTED, brightValue, brightValue, 0);
                                }
                            }
                        }

                        if (elements.get(position).getLabel().equals(getString(R.string.modoavion))) {
                            // Turning airplane mode on first shows a warning, and the change is
                            // sent only from its OK button. Turning it off is sent at once.
                            if (elements.get(position).getCount() == 0) {

                                final Dialog dialog;
                                dialog = new Dialog(ConfActivity.this);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // The dialog cannot be cancelled and its cancel button is
                                // invisible, so OK is the only way to close it.
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.dialogo_nuevoregistro);

                                TextView titulo = dialog.findViewById(R.id.txtTitulo);
                                titulo.setText(R.string.aviso);
                                TextView msg = dialog.findViewById(R.id.txtMsg);
                                msg.setText(R.string.msgavion);

                                EditText nuevoregistro = dialog.findViewById(R.id.nuevoRegistro);
                                // The shared dialog layout includes a text field, which this
                                // warning hides.
                                nuevoregistro.setVisibility(View.GONE);

                                Button btnOk = dialog.findViewById(R.id.btnOk);
                                btnOk.setText(getString(R.string.ok));
                                btnOk.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        DeviceSettingsSync.setAirplaneMode(DeviceManager.SELECTED, 1);

                                        dialog.dismiss();
                                    }
                                });

                                Button btnCancel = dialog.findViewById(R.id.btnCancel);
                                btnCancel.setText(getString(R.string.cancelar));
                                btnCancel.setVisibility(View.INVISIBLE);
                                btnCancel.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.dismiss();

                                    }
                                });
                                dialog.show();
                            } else {
                                DeviceSettingsSync.setAirplaneMode(DeviceManager.SELECTED, 0);
                            }
                        }

                        // Internet, camera, Bluetooth, settings app, Play Store, external storage
                        // and USB cable all follow the same rule: count 0 sends 1, any other count
                        // sends 0.
                        if (elements.get(position).getLabel().equals(getString(R.string.configinternet))) {
                            if (elements.get(position).getCount() == 0) {
                                DeviceSettingsSync.setInternet(DeviceManager.SELECTED, 1);
                            } else {
                                DeviceSettingsSync.setInternet(DeviceManager.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getLabel().equals(getString(R.string.webcam))) {
                            if (elements.get(position).getCount() == 0) {
                                DeviceSettingsSync.setCamera(DeviceManager.SELECTED, 1);
                            } else {
                                DeviceSettingsSync.setCamera(DeviceManager.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getLabel().equals(getString(R.string.bluetooth))) {
                            if (elements.get(position).getCount() == 0) {
                                DeviceSettingsSync.setBluetooth(DeviceManager.SELECTED, 1);
                            } else {
                                DeviceSettingsSync.setBluetooth(DeviceManager.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getLabel().equals(getString(R.string.ajustes))) {
                            if (elements.get(position).getCount() == 0) {
                                DeviceSettingsSync.setSettingsApp(DeviceManager.SELECTED, 1);
                            } else {
                                DeviceSettingsSync.setSettingsApp(DeviceManager.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getLabel().equals(getString(R.string.playstore))) {
                            if (elements.get(position).getCount() == 0) {
                                DeviceSettingsSync.setPlayStore(DeviceManager.SELECTED, 1);
                            } else {
                                DeviceSettingsSync.setPlayStore(DeviceManager.SELECTED, 0);
                            }

                        }

                        if (elements.get(position).getLabel().equals(getString(R.string.almacenamientoext))) {
                            if (elements.get(position).getCount() == 0) {
                                DeviceSettingsSync.setExternalStorage(DeviceManager.SELECTED, 1);
                            } else {
                                DeviceSettingsSync.setExternalStorage(DeviceManager.SELECTED, 0);
                            }
                        }

                        if (elements.get(position).getLabel().equals(getString(R.string.cablepc))) {
                            if (elements.get(position).getCount() == 0) {
                                DeviceSettingsSync.setUsbCable(DeviceManager.SELECTED, 1);
                            } else {
                                DeviceSettingsSync.setUsbCable(DeviceManager.SELECTED, 0);
                            }
                        }

                    }
                }
            });
        } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }


    /**
     * Save and load each open a yes/no confirmation and report the item as handled. mnuHorario is
     * consumed with true, and any other item goes to the superclass.
     */
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mnuGuardar:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConfActivity.this);
                alertDialog.setTitle(getString(R.string.confirm));
                alertDialog.setMessage(getString(R.string.areyousurenorm));
                alertDialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.create().show();
                return true;
            case R.id.mnuCargar:
                alertDialog = new AlertDialog.Builder(ConfActivity.this);
                alertDialog.setTitle(getString(R.string.confirm));
                alertDialog.setMessage(getString(R.string.areyousurenorm));
                alertDialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.create().show();
                return true;
            case R.id.mnuHorario:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * resumed is cleared first, so a connection change that arrives during the rest of pause shows
     * no dialog. The listener is removed to match its registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            this.resumed = false;
            this.syncController.hide(true);
            this.syncManager.removeListener(this.syncListener);
        } catch (Exception ex) {
        }
    }

    /**
     * If the device is already offline when resumed, the waiting dialog is shown at once. The
     * listener is added on every resume and removed on every pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            this.resumed = true;
            ToolbarHelper.fixToolbarWidth(this);
            if (!NetworkMonitor.isOnline(this)) {
                syncController.show();
            }
            this.syncManager.addListener(this.syncListener);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public Drawable getIcon() {
        return icon;
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Receives refresh and connectivity events from SyncManager, but only while resumed. A refresh
     * updates the title, starts a settings sync with the false flag and shows the latest stored
     * notification.
     */
    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                updateTitle();
                DeviceSettingsSync.start(ConfActivity.this, DeviceManager.SELECTED, false, ConfActivity.this);
                new NotificationStore(ConfActivity.this, DeviceManager.SELECTED).showLatest(ConfActivity.this);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {

                // Ignored while paused or before the waiting dialog exists.
                if (syncController == null || !resumed) {
                    return;
                }

                // Going offline shows the waiting dialog and coming back online hides it.
                if (!online) {
                    syncController.show();
                } else {
                    syncController.hide(true);
                }

            } catch (Exception ex) {
            }
        }
    };

    /**
     * Rebuilds the grid in a fixed order: webcam, Play Store, settings, Bluetooth, airplane mode,
     * night mode, internet, external storage and USB cable. Each entry carries its stored value as
     * its count and uses the enabled icon when that value is 1. A new adapter is created on each
     * call.
     */
    public void loadElements() {

        // The list is cleared first, so repeated refreshes do not add duplicate entries.
        elements.clear();

        AppSettings appSettings = AppSettings.getInstance(this);

        if (appSettings.getWebcam(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.webcam), R.drawable.ic_camera_alt_black_24dp, appSettings.getWebcam(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.webcam), R.drawable.ic_camera_alt_disabled_black_24dp, appSettings.getWebcam(DeviceManager.SELECTED)));
        }

        if (appSettings.getMp(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.playstore), R.drawable.ic_shop_black_24dp, appSettings.getMp(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.playstore), R.drawable.ic_shop_disabled_black_24dp, appSettings.getMp(DeviceManager.SELECTED)));
        }

        if (appSettings.getAjustes(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.ajustes), R.drawable.ic_confsettings_black_24dp, appSettings.getAjustes(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.ajustes), R.drawable.ic_confsettings_disabled_black_24dp, appSettings.getAjustes(DeviceManager.SELECTED)));
        }

        if (appSettings.getBt(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.bluetooth), R.drawable.ic_bluetooth_black_24dp, appSettings.getBt(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.bluetooth), R.drawable.ic_bluetooth_disabled_black_24dp, appSettings.getBt(DeviceManager.SELECTED)));
        }

        if (appSettings.getActiModoAvion(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.modoavion), R.drawable.ic_flight_black_24dp, appSettings.getActiModoAvion(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.modoavion), R.drawable.ic_flight_disabled_black_24dp, appSettings.getActiModoAvion(DeviceManager.SELECTED)));
        }

        // Night mode is the one inverted entry. A stored brightness of 0 gives count 1 with the
        // enabled icon, and any other value, -1 included, gives count 0.
        if (appSettings.getBrillo(DeviceManager.SELECTED) == 0) {
            brightLayout.setVisibility(View.GONE);
            elements.add(new Elementos(getString(R.string.modonoche), R.drawable.ic_brightness_4_black_24dp, 1));
        } else {
            brightLayout.setVisibility(View.GONE);
            elements.add(new Elementos(getString(R.string.modonoche), R.drawable.ic_brightness_disabled_4_black_24dp, 0));
        }

        if (appSettings.getSinInternet(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.configinternet), R.drawable.baseline_perm_data_setting_black_24, appSettings.getSinInternet(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.configinternet), R.drawable.baseline_perm_data_disabled_setting_black_24, appSettings.getSinInternet(DeviceManager.SELECTED)));
        }

        if (appSettings.getAlmaExt(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.almacenamientoext), R.drawable.ic_sd_storage_black_24dp, appSettings.getAlmaExt(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.almacenamientoext), R.drawable.ic_sd_storage_disabled_black_24dp, appSettings.getAlmaExt(DeviceManager.SELECTED)));
        }

        if (appSettings.getUsbPc(DeviceManager.SELECTED) == 1) {
            elements.add(new Elementos(getString(R.string.cablepc), R.drawable.ic_usb_black_24dp, appSettings.getUsbPc(DeviceManager.SELECTED)));
        } else {
            elements.add(new Elementos(getString(R.string.cablepc), R.drawable.ic_usb_disabled_black_24dp, appSettings.getUsbPc(DeviceManager.SELECTED)));
        }

        adapter = new ElementosAdapter(this, elements, 10);

        // The click listener is set again on every rebuild, which keeps onItemClick tied to the
        // current list.
        configList.setOnItemClickListener(this);

        configList.setAdapter(adapter);


    }
}
