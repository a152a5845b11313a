/*
 * Lets the user pick one activity for the selected device from two tile grids and runs a countdown
 * for the range that is currently set. A tap in onItemClick makes the tile the only one at count
 * 10 and passes it to applySelection. A deselect there saves a range of the default minutes. A
 * select opens a dialog that ends in scheduleDuration. Both save paths build local start and end
 * stamps, convert them to UTC and pass them to TimeRangeSync.saveRange. onDataChanged rebuilds the
 * tiles, either from the week planner or from the stored start and end, and drives the countdown.
 * onResume and onPause attach and detach the refresh and the sync listener.
 */
package com.pelrelio.parent.listentome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.planner.WeekPlanner;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.PolicySync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;
import com.pelrelio.sync.TimeRangeSync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ListentomeActivity extends AppCompatActivity implements NodeSyncListener, AdapterView.OnItemClickListener, BackKeyListener{

    /**
     * Menu items captured in onCreateOptionsMenu, where all three are hidden; tile taps later
     * change the save item's icon and enabled state and clear the time item's icon.
     */
    private MenuItem saveItem, loadItem, timeItem;
    /**
     * Save drawable loaded in onCreate and given to the save item whenever it is enabled.
     */
    private Drawable icon;
    /**
     * timerText shows the running countdown; statusText shows either the planner message or the
     * remaining-time label.
     */
    private TextView timerText, statusText;
    /**
     * Visible while a planner block or a countdown applies, hidden when neither does or when the
     * countdown ends.
     */
    private LinearLayout notificationLayout;
    /**
     * At most one countdown runs: every new timer is created only after the previous one is
     * cancelled, and onPause cancels it and sets this to null.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Wait dialog shown on onSaveStarted and on a successful start of live sync, and hidden by
     * onSaveFinished, onSyncCancelled, onDestroy and the end of every onDataChanged.
     */
    private WaitDialog loader = null;
    /**
     * Created with the activity, so refreshRunnable posted to it runs on the thread that built the
     * activity.
     */
    private Handler handler = new Handler();
    private SyncManager syncManager = null;
    /**
     * Offline notice; onResume shows it when there is no network and onConnectionChanged toggles
     * it while resumed.
     */
    private WaitDialog2 notifier = null;
    /**
     * True only between onResume and onPause, so connection changes cannot show the offline notice
     * on a paused screen.
     */
    private boolean resumed = false;

    /**
     * In this class a tile's count of 10 marks the selected tile and 9 an unselected one; both
     * grids share that rule and at most one tile across them is at 10.
     */
    private GridView primaryGrid, secondaryGrid;
    private ArrayList<Elementos> primaryItems, secondaryItems;
    /**
     * Recreated on every buildItems call, so older adapter references stop reflecting the lists'
     * new content.
     */
    private ElementosAdapter primaryAdapter, secondaryAdapter;
    private TextView headerText;

    /**
     * Week planner for DeviceManager.SELECTED, rebuilt in onRefresh so it follows a change of
     * device.
     */
    private WeekPlanner scheduler;

    /**
     * Added in onResume and removed in onPause, so refreshes and connection changes are only
     * handled while the screen is in front.
     */
    SyncListener syncListener = new SyncListener(){

        @Override
        public void onRefresh(){
            // On refresh the header, planner, live range sync, policy registration and latest
            // notification are all redone for the device now in DeviceManager.SELECTED.
            try {
                refreshHeader();
                scheduler = new WeekPlanner(ListentomeActivity.this, DeviceManager.SELECTED);
                // Passes false here, while onCreate passes true for the same call.
                TimeRangeSync.startLive(ListentomeActivity.this, DeviceManager.SELECTED, false, ListentomeActivity.this);
                PolicySync.register(ListentomeActivity.this, DeviceManager.SELECTED, false, ListentomeActivity.this);
                new NotificationStore(ListentomeActivity.this, DeviceManager.SELECTED).showLatest(ListentomeActivity.this);
            } catch (Exception e) {}
        }

        @Override
        public void onConnectionChanged(boolean online){
            try {
                // A null notifier or a paused screen leaves the notice untouched.
                if (notifier != null && resumed) {
                    if (!online) {
                        notifier.show();
                    } else {
                        notifier.hide(true);
                    }
                }
            } catch (Exception e) {}
        }

    };

    /**
     * Title tap opens the help popup; info tap opens the device chooser only when the dialog
     * reports it can be shown.
     */
    ToolbarHelper.ToolbarCallback toolbarListener = new ToolbarHelper.ToolbarCallback() {
        @Override public void onTitleClick() {
            try {
                ToolbarHelper.showPopup(
                    ListentomeActivity.this,
                    64,
                    R.array.help_listentome,
                    new HelpOverlay.OnOverlayTapListener() {
                        // Tapping the help overlay runs no extra action.
                        @Override public void onTapped(HelpOverlay overlay) {
                        }
                    });
            } catch (Exception e) {}
        }
        @Override public void onInfoClick() {
            try {
                DevicesDialog dialog = new DevicesDialog(ListentomeActivity.this);
                if (dialog.canShow()) {
                    dialog.show();
                }
            } catch (Exception e) {}
        }
    };

    /**
     * Maps the day to a Monday-first index from 0 to 6. Calendar.SUNDAY is 1 and MONDAY is 2, so
     * Saturday gives 7 - 2 = 5, and Sunday gives 1 - 2 = -1, which is turned into 6.
     */
    public static int getDayOfWeekIndex() {
        int androidDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int index = androidDay - Calendar.MONDAY;
        if (index < 0) index = 6;
        return index;
    }

    /**
     * Hour of day in the device zone, from 0 to 23, used with getDayOfWeekIndex to look up the
     * planner.
     */
    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Header shows the stored name and connection flag of the selected device; any failure leaves
     * the header as it was.
     */
    private void refreshHeader() {
        try {
            AppSettings settings = AppSettings.getInstance(ListentomeActivity.this);
            String name = settings.getHijoNombre(DeviceManager.SELECTED);
            boolean connected = settings.getConectado(DeviceManager.SELECTED);
            ToolbarHelper.setStatusText(ListentomeActivity.this, headerText, name, connected);
        } catch (Exception e) {}
    }

    /**
     * Sets every tile's enabled flag and also clears any selection: a tile at 10 drops to 9 and
     * its view is deactivated. Any selection made before this call is therefore lost.
     */
    private void setItemsState(boolean enabled) {
        for (int i = 0; i < primaryItems.size(); i++) {
            primaryItems.get(i).setEnabled(enabled);
            if (primaryItems.get(i).getCount() == 10) {
                primaryItems.get(i).setCount(9);
                try {
                    // getItemView may return null, and the resulting exception is caught so that
                    // the loop goes on to the next tile.
                    getItemView(i, primaryGrid).setActivated(false);
                } catch (Exception e) {}
            }
        }
        for (int j = 0; j < secondaryItems.size(); j++) {
            secondaryItems.get(j).setEnabled(enabled);
            if (secondaryItems.get(j).getCount() == 10) {
                secondaryItems.get(j).setCount(9);
                try {
                    getItemView(j, secondaryGrid).setActivated(false);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Chooses between two dialogs from the secondary tiles. When neither is at count 10, a list of
     * durations ends in scheduleDuration type 0; otherwise a yes or no confirmation ends in type
     * 1. Both secondary entries must exist, which buildItems ensures.
     */
    private void showDurationDialog(int activityId) {
        try {
            // Coming from applySelection, a tapped secondary tile is already at 10, so secondary
            // taps always reach the confirmation branch and primary taps the duration list.
            if (!(this.secondaryItems.get(0).getCount() == 10) && !(this.secondaryItems.get(1).getCount() == 10)) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_escuchame);
                final TextView header = dialog.findViewById(R.id.txtSelectDuration);
                // The list dialog hides its own header text.
                header.setVisibility(View.GONE);

                ArrayList<Elementos> durationItems = new ArrayList<Elementos>();
                // Labels follow DurationOptions.MINUTES one to one, in order. Values under 60 read
                // as minutes, Integer.MAX_VALUE as no time limit, and the rest as whole hours by
                // integer division, so 60 gives "1 hour" and 120 gives "2 hours".
                for (int minutes : DurationOptions.MINUTES) {
                    if (minutes < 60) {
                        durationItems.add(new Elementos(
                            String.format("%d %s", minutes, getString(R.string.min)), 0, 10));
                    } else if (minutes == Integer.MAX_VALUE) {
                        durationItems.add(new Elementos(getString(R.string.notimelimit), 0, 10));
                    } else {
                        int hours = minutes / 60;
                        if (hours == 1) {
                            durationItems.add(new Elementos(
                                String.format("1 %s", getString(R.string.hour)), 0, 10));
                        } else {
                            durationItems.add(new Elementos(
                                String.format("%d %s", hours, getString(R.string.hours)), 0, 10));
                        }
                    }
                }

                final ElementosAdapter adapter = new ElementosAdapter(this, durationItems, 11);
                final ListView durationList = dialog.findViewById(R.id.listaOpc);
                dialog.setCancelable(true);
                durationList.setAdapter(adapter);
                durationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            dialog.dismiss();
                            // The list position indexes MINUTES directly because one entry was
                            // added per element in the same order; the dialog closes before the
                            // range is saved.
                            int duration = DurationOptions.MINUTES[position];
                            scheduleDuration(0, duration, activityId);
                        } catch (Exception e) {}
                    }
                });

                // Cancelling, by back or by a touch outside since the dialog is cancelable,
                // redraws the tiles from stored state, undoing the tap's provisional selection.
                dialog.show();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onDataChanged();
                    }
                });
            } else {
                // Not cancelable, so only the two buttons can close the confirmation.
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialogo_nuevoregistro);
                final TextView dialogTitle = dialog.findViewById(R.id.txtTitulo);
                dialogTitle.setText(R.string.confirm);
                final TextView dialogMessage = dialog.findViewById(R.id.txtMsg);
                dialogMessage.setText(R.string.areyousurenorm);
                final EditText input = dialog.findViewById(R.id.nuevoRegistro);
                input.setVisibility(View.GONE);

                final Button dialogOkButton = dialog.findViewById(R.id.btnOk);
                dialogOkButton.setText(getString(R.string.si));
                dialogOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Yes saves a range of a fixed 60 seconds from now for this activity.
                            scheduleDuration(1, 0, activityId);
                            dialog.dismiss();
                        } catch (Exception e) {}
                    }
                });

                final Button dialogCancelButton = dialog.findViewById(R.id.btnCancel);
                dialogCancelButton.setText(getString(R.string.no));
                dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // No leaves the child's activity as it is: the tiles are drawn again
                            // from the stored state, as a cancelled duration dialog does.
                            dialog.dismiss();
                            onDataChanged();
                        } catch (Exception e) {}
                    }
                });

                dialog.show();
            }
        } catch (Exception e) {}
    }

    public Drawable getIcon(){ return icon; }

    /**
     * Clears and refills both lists in a fixed order and returns the 1-based position of the tile
     * whose id equals activeId: 1 to 10 in the primary grid, 11 or 12 in the secondary grid, and 0
     * when nothing matches or something throws.
     */
    public int buildItems(int activeId, boolean active) {
        // A matched primary tile gets 10 only when the range is active, otherwise 9.
        int stateCode = active ? 10 : 9;
        try {
            AppSettings.getInstance(this.getApplicationContext());

            this.primaryItems.clear();
            this.secondaryItems.clear();

            int selected = 0;

            // Primary order by id is 3, 4, 5, 6, 7, 8, 9, 10, 2, 1. For example, activeId 2
            // returns position 9, which is primary index 8. A matched tile uses the first drawable
            // of its pair and the others use the second.
            if (activeId == 3) {
                this.primaryItems.add(new Elementos(getString(R.string.acomer), R.drawable.acenar, stateCode, 3));
                selected = 1;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.acomer), R.drawable.acenar2, 9, 3));
            }

            if (activeId == 4) {
                this.primaryItems.add(new Elementos(getString(R.string.adormir), R.drawable.adormir, stateCode, 4));
                selected = 2;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.adormir), R.drawable.adormir2, 9, 4));
            }

            if (activeId == 5) {
                this.primaryItems.add(new Elementos(getString(R.string.aestudiar), R.drawable.aestudiar, stateCode, 5));
                selected = 3;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.aestudiar), R.drawable.aestudiar2, 9, 5));
            }

            if (activeId == 6) {
                this.primaryItems.add(new Elementos(getString(R.string.alavarselosdientes), R.drawable.lavardientes, stateCode, 6));
                selected = 4;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.alavarselosdientes), R.drawable.lavardientes2, 9, 6));
            }

            if (activeId == 7) {
                this.primaryItems.add(new Elementos(getString(R.string.vamonos), R.drawable.vamonos, stateCode, 7));
                selected = 5;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.vamonos), R.drawable.vamonos2, 9, 7));
            }

            if (activeId == 8) {
                this.primaryItems.add(new Elementos(getString(R.string.aducharse), R.drawable.aducharse, stateCode, 8));
                selected = 6;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.aducharse), R.drawable.aducharse2, 9, 8));
            }

            if (activeId == 9) {
                this.primaryItems.add(new Elementos(getString(R.string.hablemos), R.drawable.hablar, stateCode, 9));
                selected = 7;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.hablemos), R.drawable.hablar2, 9, 9));
            }

            if (activeId == 10) {
                this.primaryItems.add(new Elementos(getString(R.string.ajugar), R.drawable.deporte, stateCode, 10));
                selected = 8;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.ajugar), R.drawable.deporte2, 9, 10));
            }

            if (activeId == 2) {
                this.primaryItems.add(new Elementos(getString(R.string.pausar), R.drawable.prayer, stateCode, 2));
                selected = 9;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.pausar), R.drawable.prayer2, 9, 2));
            }

            if (activeId == 1) {
                this.primaryItems.add(new Elementos(getString(R.string.contestame), R.drawable.contestame, stateCode, 1));
                selected = 10;
            } else {
                this.primaryItems.add(new Elementos(getString(R.string.contestame), R.drawable.contestame2, 9, 1));
            }

            // The grid's click listener and adapter are reset on each rebuild, so clicks keep
            // reaching onItemClick with the new lists.
            this.primaryAdapter = new ElementosAdapter(this, this.primaryItems, 3);
            this.primaryGrid.setOnItemClickListener(this);
            this.primaryGrid.setAdapter(primaryAdapter);

            // A matched secondary tile gets count 10 whatever the active flag, unlike the primary
            // tiles.
            if (activeId == 11) {
                this.secondaryItems.add(new Elementos(getString(R.string.apagar), R.drawable.apagar, 10, 11));
                selected = 11;
            } else {
                this.secondaryItems.add(new Elementos(getString(R.string.apagar), R.drawable.apagar, 9, 11));
            }

            if (activeId == 12) {
                this.secondaryItems.add(new Elementos(getString(R.string.reiniciar), R.drawable.restart, 10, 12));
                selected = 12;
            } else {
                this.secondaryItems.add(new Elementos(getString(R.string.reiniciar), R.drawable.restart, 9, 12));
            }

            this.secondaryAdapter = new ElementosAdapter(this, this.secondaryItems, 3);
            this.secondaryGrid.setOnItemClickListener(this);
            this.secondaryGrid.setAdapter(secondaryAdapter);

            return selected;
        } catch (Exception e) {}

        return 0;
    }

    /**
     * Returns the child view for a tile when index falls in first to first + getCount() - 1,
     * otherwise a view newly produced by the adapter; it returns null if the lookup throws. For
     * example, with first at 0 and 10 items, index 4 maps to child 4.
     */
    public View getItemView(int index, GridView grid) {
        try {
            int first = grid.getFirstVisiblePosition();
            int last = first + grid.getCount() - 1;

            if (index < first || index > last) {
                return grid.getAdapter().getView(index, null, grid);
            }

            return grid.getChildAt(index - first);
        } catch (Exception e) {}
        return null;
    }

    @Override
    public void onSaveFinished() {
        try {
            loader.hideWait(true);
        } catch (Exception e) {}
    }

    /**
     * position is the tile index inside the grid given by gridOrigin (0 means primary, anything
     * else secondary). A tile at count 9 (just deselected) reschedules with the default duration
     * from preferences. A tile at count 10 stores its settings flag, where it has one, and opens
     * the duration or confirmation dialog. Positions outside 0 to 9 in the primary grid, or 0 to
     * 1 in the secondary grid, do nothing.
     */
    public void applySelection(int position, int activityId, int gridOrigin) {
        // activityId is the tile's mode value from onItemClick. The select path forwards it to the
        // dialog and on to saveRange, while the deselect path saves through
        // scheduleFromPreferences with activity 0.
        try {
            if (gridOrigin == 0) {
                // Only the first tile switches its drawable back on deselect; the others set a
                // drawable only when selected.
                if (position == 0) {
                    if (this.primaryItems.get(0).getCount() == 9) {
                        this.primaryItems.get(0).setType(R.drawable.acenar2);
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(0).setType(R.drawable.acenar);
                        AppSettings.getInstance(getApplicationContext()).setAcenar(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 1) {
                    if (this.primaryItems.get(1).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(1).setType(R.drawable.adormir);
                        AppSettings.getInstance(getApplicationContext()).setAdormir(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 2) {
                    if (this.primaryItems.get(2).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(2).setType(R.drawable.aestudiar);
                        AppSettings.getInstance(getApplicationContext()).setAEstudiar(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 3) {
                    if (this.primaryItems.get(3).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(3).setType(R.drawable.lavardientes);
                        AppSettings.getInstance(getApplicationContext()).setAlaVardientes(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 4) {
                    if (this.primaryItems.get(4).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        // The fifth tile stores no settings flag before opening the dialog.
                        this.primaryItems.get(4).setType(R.drawable.vamonos);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 5) {
                    if (this.primaryItems.get(5).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(5).setType(R.drawable.aducharse);
                        AppSettings.getInstance(getApplicationContext()).setAbanarse(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 6) {
                    if (this.primaryItems.get(6).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(6).setType(R.drawable.hablar);
                        AppSettings.getInstance(getApplicationContext()).setAhablar(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 7) {
                    if (this.primaryItems.get(7).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(7).setType(R.drawable.deporte);
                        AppSettings.getInstance(getApplicationContext()).setAjugar(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 8) {
                    if (this.primaryItems.get(8).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(8).setType(R.drawable.prayer);
                        AppSettings.getInstance(getApplicationContext()).setPausar(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 9) {
                    if (this.primaryItems.get(9).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        this.primaryItems.get(9).setType(R.drawable.contestame);
                        AppSettings.getInstance(getApplicationContext()).setContestame(1);
                        showDurationDialog(activityId);
                    }
                }
            } else {
                // Here the tile was just set to 10 by onItemClick, so showDurationDialog goes
                // straight to the confirmation.
                if (position == 0) {
                    if (this.secondaryItems.get(0).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        AppSettings.getInstance(getApplicationContext()).setApagar(1);
                        showDurationDialog(activityId);
                    }
                }

                if (position == 1) {
                    if (this.secondaryItems.get(1).getCount() == 9) {
                        scheduleFromPreferences();
                    } else {
                        AppSettings.getInstance(getApplicationContext()).setReiniciar(1);
                        showDurationDialog(activityId);
                    }
                }
            }
        } catch (Exception e) {}
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public void onSaveStarted() {
        try {
            this.loader.showWait();
        } catch (Exception e) {}
    }

    /**
     * Builds a time range from the moment the SyncRunner success callback runs, not from the tap;
     * onError returns false in every case. For example, at 14:30:00 with type 0 and 15 minutes,
     * the local range is 14:30:00 to 14:45:00.
     */
    public void scheduleDuration(final int minutesType, final int minutes, final int activityId) {
        try {
            SyncRunner.run(this, new SyncCallback() {
                @Override public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    final Calendar cal = Calendar.getInstance();
                    // Stamp matches the yyyyMMddHHmmss pattern; the month is made 1-based because
                    // Calendar.MONTH starts at 0.
                    final String startTs = String.format("%04d%02d%02d%02d%02d%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));

                    // type 0 adds the chosen minutes, any other type a fixed minute
                    if (minutesType == 0) {
                        // Calendar.add carries into hours, days and years; Integer.MAX_VALUE for
                        // no time limit puts the end thousands of years ahead, which onTick then
                        // shows as no time limit.
                        cal.add(Calendar.MINUTE, minutes);
                    } else {
                        cal.add(Calendar.SECOND, 60);
                    }

                    final String endTs = String.format("%04d%02d%02d%02d%02d%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));


                    SimpleDateFormat sdUtc = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat sdLocal = new SimpleDateFormat("yyyyMMddHHmmss");


                    // If parsing fails, both dates stay at the current time, so the saved range is
                    // empty.
                    Date start = new Date();
                    Date end = new Date();
                    try {
                        start = sdLocal.parse(startTs);
                        end = sdLocal.parse(endTs);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // sdLocal parses in the device zone, and sdUtc then prints the same
                    // instant in UTC. For example, 14:30:00 local at UTC+2 is written as 12:30:00.
                    sdUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    final String utcStart = sdUtc.format(start);
                    final String utcEnd = sdUtc.format(end);
                    // Saves the UTC range for the selected device; the countdown is drawn later by
                    // onDataChanged from the stored values.
                    TimeRangeSync.saveRange(DeviceManager.SELECTED, utcStart, utcEnd,activityId);

                }
            });
        }catch (Exception e){}
    }

    public void setSaveItem(MenuItem saveItem) {
        this.saveItem = saveItem;
    }

    @Override
    public void onSyncCancelled() {
        try {
            loader.hideWait(true);
        } catch (Exception e) {}
    }

    public void setLoadItem(MenuItem loadItem){ this.loadItem = loadItem; }

    @Override
    public void onDataChanged() {
        try {
            AppSettings settings = AppSettings.getInstance(this);

            // Planner entries apply only while the planner is locked; otherwise the planner is
            // loaded with an empty list.
            if (PlannerActivity.isLocked(this)) {
                ArrayList<String> list = settings.loadPlannerList(DeviceManager.SELECTED);
                scheduler.load(list);
            } else {
                scheduler.load(new ArrayList<String>());
            }

            int dayIndex = ListentomeActivity.getDayOfWeekIndex();
            int hour = ListentomeActivity.getCurrentHour();

            // During a planner block every tile is unselected and disabled, the countdown is
            // stopped and the save flag for the device is cleared.
            if (scheduler.hasLink(dayIndex, hour)) {
                this.buildItems(-1, false);
                this.setItemsState(false);
                this.notificationLayout.setVisibility(View.VISIBLE);
                if (this.countDownTimer != null) {
                    this.countDownTimer.cancel();
                }
                this.statusText.setText(this.getString(R.string.scheduleractive));
                this.timerText.setVisibility(View.GONE);
                this.timerText.setText("");
                AppSettings.getInstance(this.getApplicationContext()).setDisqueteHazmeCaso(DeviceManager.SELECTED, false);
                if (this.primaryAdapter != null) {
                    this.primaryAdapter.notifyDataSetChanged();
                }
                if (this.secondaryAdapter != null) {
                    this.secondaryAdapter.notifyDataSetChanged();
                }
            } else {
                this.timerText.setVisibility(View.VISIBLE);
                // Stored activity id, matched against the ids that buildItems uses.
                int currentActivity = settings.getEscuchaVal(DeviceManager.SELECTED);
                SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
                String endRaw = settings.getEscuchaFin(DeviceManager.SELECTED);
                String startRaw = settings.getEscuchaInicio(DeviceManager.SELECTED);
                // The stored stamps are read as UTC and then printed in the device zone. For
                // example, 12:30:00 UTC at UTC+2 becomes 14:30:00, so it can be compared field by
                // field with local time.
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date endDate = new Date();
                Date startDate = new Date();
                try {
                    endDate = parser.parse(endRaw);
                    startDate = parser.parse(startRaw);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String formattedEnd = new SimpleDateFormat("yyyyMMddHHmmss").format(endDate);
                String formattedStart = new SimpleDateFormat("yyyyMMddHHmmss").format(startDate);

                final Calendar cal = Calendar.getInstance();
                final String currentTs = String.format("%04d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

                // the strings hold 1-based months, Calendar.MONTH is 0-based
                Calendar dateNow = Calendar.getInstance();
                dateNow.set(Calendar.YEAR, Integer.parseInt(currentTs.substring(0, 4)));
                dateNow.set(Calendar.MONTH, Integer.parseInt(currentTs.substring(4, 6)) - 1);
                dateNow.set(Calendar.DAY_OF_MONTH, Integer.parseInt(currentTs.substring(6, 8)));
                dateNow.set(Calendar.HOUR_OF_DAY, Integer.parseInt(currentTs.substring(8, 10)));
                dateNow.set(Calendar.MINUTE, Integer.parseInt(currentTs.substring(10, 12)));
                dateNow.set(Calendar.SECOND, Integer.parseInt(currentTs.substring(12, 14)));

                // The countdown target is formattedEnd, the value read through getEscuchaFin. That
                // value is parsed as UTC and then printed in the device zone. The result can be
                // compared field by field with the local "now" built above.
                Calendar dateEnd = Calendar.getInstance();
                dateEnd.set(Calendar.YEAR, Integer.parseInt(formattedEnd.substring(0, 4)));
                dateEnd.set(Calendar.MONTH, Integer.parseInt(formattedEnd.substring(4, 6)) - 1);
                dateEnd.set(Calendar.DAY_OF_MONTH, Integer.parseInt(formattedEnd.substring(6, 8)));
                dateEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(formattedEnd.substring(8, 10)));
                dateEnd.set(Calendar.MINUTE, Integer.parseInt(formattedEnd.substring(10, 12)));
                dateEnd.set(Calendar.SECOND, Integer.parseInt(formattedEnd.substring(12, 14)));

                Date currentDateTime = dateNow.getTime();
                Date targetDateTime = dateEnd.getTime();

                long startTimestamp = currentDateTime.getTime();
                long endTimestamp = targetDateTime.getTime();
                // Milliseconds until the end. For example, now 14:30:00 and end 14:45:00 give
                // 900000, and an end already passed gives a negative value.
                long remaining = endTimestamp - startTimestamp;

                // Tiles are marked active only when the end is still in the future; selected is 0
                // when the stored id matches no tile.
                int selected = this.buildItems(currentActivity, endTimestamp > startTimestamp);

                // setItemsState(true) must run before setCount(10), because it resets every count
                // of 10 back to 9. selected is 1-based, so selected - 1 is the primary index; 11
                // and 12 are the secondary tiles 0 and 1. With no match the get throws and the
                // inner catch absorbs it.
                if (endTimestamp > startTimestamp) {
                    this.setItemsState(true);
                    try {
                        (selected > 10 ? this.secondaryItems.get(selected - 11) : this.primaryItems.get(selected - 1)).setCount(10);
                    } catch (Exception e) {}
                }

                // The countdown starts only when some tile matched; a remaining time of exactly 0
                // still starts a timer that finishes at once.
                if (remaining >= 0 && selected > 0) {
                    this.notificationLayout.setVisibility(View.VISIBLE);
                    this.statusText.setText(this.getString(R.string.quedanXmin));
                    if (this.countDownTimer != null) {
                        this.countDownTimer.cancel();
                    }

                    // Ticks every 1000 ms and updates timerText until the remaining time runs out,
                    // then onFinish runs.
                    this.countDownTimer = new CountDownTimer(remaining, 1000) {
                        @Override
                        public void onTick(long remainingTime) {
                            try {
                                // Splits the time into hours, minutes and seconds. For example,
                                // 3725000 ms is 3725 s, which is 62 min and 5 s and gives
                                // "01:02:05"; 90000 ms gives "01:30". Anything of 24 hours or more
                                // shows as no time limit.
                                long seconds = remainingTime / 1000L;
                                long minutes = seconds / 60L;
                                long secondsRemainder = seconds % 60L;
                                long hours = minutes / 60L;
                                minutes -= hours * 60L;

                                if (hours > 23L) {
                                    timerText.setText(getString(R.string.notimelimit));
                                } else if (hours > 0L) {
                                    timerText.setText(String.format("%02d:%02d:%02d", hours, minutes, secondsRemainder));
                                } else if (minutes > 0L) {
                                    timerText.setText(String.format("%02d:%02d", minutes, secondsRemainder));
                                } else {
                                    timerText.setText(String.format("%02d", secondsRemainder));
                                }
                            } catch (Exception e) {}
                        }

                        @Override
                        public void onFinish() {
                            try {
                                notificationLayout.setVisibility(View.GONE);

                                for (int i = 0; i < primaryItems.size(); i++) {
                                    if (primaryItems.get(i).getCount() == 10) {
                                        primaryItems.get(i).setCount(9);
                                        try {
                                            getItemView(i, primaryGrid).setActivated(false);
                                        } catch (Exception e) {}
                                    }
                                }

                                for (int j = 0; j < secondaryItems.size(); j++) {
                                    if (secondaryItems.get(j).getCount() == 10) {
                                        secondaryItems.get(j).setCount(9);
                                        try {
                                            getItemView(j, secondaryGrid).setActivated(false);
                                        } catch (Exception e) {}
                                        countDownTimer.cancel();
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    };
                    this.countDownTimer.start();
                } else {
                    // No match or a past end: the notice is hidden and any running countdown is
                    // stopped.
                    this.notificationLayout.setVisibility(View.GONE);
                    if (this.countDownTimer != null) {
                        this.countDownTimer.cancel();
                    }
                }

                // Counts changed in the lists, so both grids are told to redraw.
                if (this.primaryAdapter != null) {
                    this.primaryAdapter.notifyDataSetChanged();
                }
                if (this.secondaryAdapter != null) {
                    this.secondaryAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {}

        // In its own try, so the wait dialog closes even when the redraw above throws.
        try {
            this.loader.hideWait(true);
        } catch (Exception e) {}
    }

    public void setTimeItem(MenuItem timeItem) {
        this.timeItem = timeItem;
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressedWhileWaiting() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (this.getSaveItem() != null) {
            this.getSaveItem().isEnabled();
        }
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.syncManager = SyncManager.getInstance(this);
        this.notifier = new WaitDialog2(this, this);
        if (this.syncManager != null) {
            try {
                this.setContentView(R.layout.activity_hazme_caso);
                this.findViewById(R.id.baseLayout);
                this.loader = new WaitDialog(this, this);
                this.headerText = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.listentome), toolbarListener);
                this.refreshHeader();
            } catch (Exception e) {
                Log.d("ListentomeActivity", Log.getStackTraceString(e));
            }

            this.setIcon(this.getResources().getDrawable(R.drawable.ic_save_black_24dp));
            this.notificationLayout = this.findViewById(R.id.layNotification);
            this.statusText = this.findViewById(R.id.leftNotification);
            this.timerText = this.findViewById(R.id.rightNotification);
            this.primaryGrid = this.findViewById(R.id.listaOpc);
            this.secondaryGrid = this.findViewById(R.id.listaAcc);
            this.primaryItems = new ArrayList<>();
            this.secondaryItems = new ArrayList<>();
            this.scheduler = new WeekPlanner(this, DeviceManager.SELECTED);

            AppSettings.getInstance(this);
            try {
                SyncRunner.run(this, new SyncCallback() {
                    @Override public boolean onError() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        // The wait dialog stays up until a sync callback or onDataChanged hides
                        // it.
                        loader.showWait();
                        TimeRangeSync.startLive(ListentomeActivity.this, DeviceManager.SELECTED, true, ListentomeActivity.this);
                        PolicySync.register(ListentomeActivity.this, DeviceManager.SELECTED, true, ListentomeActivity.this);
                    }
                });
            } catch (Exception e){Log.d("Genio", Log.getStackTraceString(e));}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_hazmecaso, menu);
        this.setLoadItem(menu.findItem(R.id.mnuCargar).setVisible(false));
        this.setTimeItem(menu.findItem(R.id.mnuTime).setVisible(false));
        this.setSaveItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
        // The save item gets its icon and is enabled when the stored flag for the device is set,
        // but it stays hidden.
        if(AppSettings.getInstance(this).getDisqueteHazmeCaso(DeviceManager.SELECTED)){
            this.getSaveItem().setIcon(this.getIcon());
            this.getSaveItem().setEnabled(true);
        }

        // Default minutes of 0 show a clock icon. 5, 10, 15 or 30 show as "15min" and the like, 60
        // as "1h" and 120 as "2h". Any other value only clears the icon.
        if (AppSettings.getInstance(this).getTiempoEscuch() == 0) {
            this.getTimeItem().setIcon(R.drawable.ic_query_builder_black_24dp);
        } else {
            this.getTimeItem().setIcon(null);
            if (AppSettings.getInstance(this).getTiempoEscuch() != 5 &&
                AppSettings.getInstance(this).getTiempoEscuch() != 10 &&
                AppSettings.getInstance(this).getTiempoEscuch() != 15 &&
                AppSettings.getInstance(this).getTiempoEscuch() != 30) {
                if (AppSettings.getInstance(this).getTiempoEscuch() == 60) {
                    this.getTimeItem().setTitle("1h");
                } else if (AppSettings.getInstance(this).getTiempoEscuch() == 120) {
                    this.getTimeItem().setTitle("2h");
                }
            } else {
                this.getTimeItem().setTitle(String.format("%smin", AppSettings.getInstance(this).getTiempoEscuch()));
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.loader.hideWait(true);
            TimeRangeSync.stopListening(this);
            PolicySync.unregister(this);
        } catch (Exception e) {}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (view.isEnabled()) {
                int k;
                if (parent == this.primaryGrid) {
                    if (!view.isActivated()) {
                        for (k = 0; k < this.primaryItems.size(); ++k) {
                            if (this.primaryItems.get(k).getCount() == 10) {
                                this.primaryItems.get(k).setCount(9);
                                try {
                                    this.getItemView(k, this.primaryGrid).setActivated(false);
                                } catch (Exception e) {}
                            }
                        }


                        for (int j = 0; j < this.secondaryItems.size(); ++j) {
                            if (this.secondaryItems.get(j).getCount() == 10) {
                                this.secondaryItems.get(j).setCount(9);
                                try {
                                    this.getItemView(j, this.secondaryGrid).setActivated(false);
                                } catch (Exception e) {}
                            }
                        }

                        view.setActivated(true);
                        this.primaryItems.get(position).setCount(10);
                    } else {
                        view.setActivated(false);
                        this.primaryItems.get(position).setCount(9);
                        if (!this.getLoadItem().isVisible()) {
                            this.getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                            this.getSaveItem().setEnabled(false);
                            this.getSaveItem().setVisible(false);
                        } else {
                            this.getSaveItem().setIcon(this.getIcon());
                            this.getSaveItem().setEnabled(true);
                        }
                    }
                    // The tile's mode value is passed as the activity id and 0 marks the primary
                    // grid.
                    this.applySelection(position, this.primaryItems.get(position).mode, 0);
                } else if (parent == this.secondaryGrid) {
                    if (!view.isActivated()) {
                        for (k = 0; k < this.secondaryItems.size(); ++k) {
                            if (this.secondaryItems.get(k).getCount() == 10) {
                                this.secondaryItems.get(k).setCount(9);
                                try {
                                    this.getItemView(k, this.secondaryGrid).setActivated(false);
                                } catch (Exception e) {}
                            }
                        }


                        for (int j = 0; j < this.primaryItems.size(); ++j) {
                            if (this.primaryItems.get(j).getCount() == 10) {
                                this.primaryItems.get(j).setCount(9);
                                try {
                                    this.getItemView(j, this.primaryGrid).setActivated(false);
                                } catch (Exception e) {}
                            }
                        }

                        view.setActivated(true);
                        this.secondaryItems.get(position).setCount(10);
                    } else {
                        view.setActivated(false);
                        this.secondaryItems.get(position).setCount(9);
                        if (!this.getLoadItem().isVisible()) {
                            this.getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                            this.getSaveItem().setEnabled(false);
                            this.getSaveItem().setVisible(false);
                        } else {
                            this.getSaveItem().setIcon(this.getIcon());
                            this.getSaveItem().setEnabled(true);
                        }
                    }
                    // 1 marks the secondary grid; applySelection treats any nonzero origin as
                    // secondary.
                    this.applySelection(position, this.secondaryItems.get(position).mode, 1);
                }
                // Any tap clears the time item's icon.
                this.getTimeItem().setIcon(null);
            }
        } catch (Exception e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try { this.handler.removeCallbacks(this.refreshRunnable); } catch (Exception e) {}
        try {
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
                this.countDownTimer = null;
            }
        } catch (Exception e) {}
        try {
            this.resumed = false;
            this.notifier.hide(true);
            this.syncManager.removeListener(this.syncListener);
        } catch (Exception e) {}
	}

    /**
     * Runs onDataChanged on the UI thread because it touches views.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ListentomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try { ListentomeActivity.this.onDataChanged(); } catch (Exception e) {}
                    }
                });
            } catch (Exception e) {}
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try { this.handler.post(this.refreshRunnable); } catch (Exception e) {}
        try {
            this.resumed = true;
            ToolbarHelper.fixToolbarWidth(this);
            if(!NetworkMonitor.isOnline(this)) {
                this.notifier.show();
            }
            this.syncManager.addListener(this.syncListener);
        } catch (Exception e) {}
	}

	@Override
	public boolean onSupportNavigateUp() {
        this.getSaveItem().isEnabled();
        this.finish();
        return true;
    }

    /**
     * Same range building as scheduleDuration type 0, but the minutes come from getTiempoEscuch
     * and the activity id is always 0. For example, 30 minutes at 14:30:00 gives 14:30:00 to
     * 15:00:00 local before conversion to UTC; a setting of 0 gives an empty range.
     */
    public void scheduleFromPreferences() {
        try {
            SyncRunner.run(this, new SyncCallback() {
                @Override public boolean onError() {
                    return false;
                }

                @Override
                public void onSuccess() {
                    final Calendar cal = Calendar.getInstance();
                    final String startTs = String.format("%04d%02d%02d%02d%02d%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));


                    cal.add(Calendar.MINUTE, AppSettings.getInstance(getApplicationContext()).getTiempoEscuch());
                    final String endTs = String.format("%04d%02d%02d%02d%02d%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));


                    SimpleDateFormat sdUtc = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat sdLocal = new SimpleDateFormat("yyyyMMddHHmmss");


                    Date start = new Date();
                    Date end = new Date();
                    try {
                        start = sdLocal.parse(startTs);
                        end = sdLocal.parse(endTs);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    sdUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    final String utcStart = sdUtc.format(start);
                    final String utcEnd = sdUtc.format(end);

                    TimeRangeSync.saveRange(DeviceManager.SELECTED, utcStart, utcEnd, 0);
                }
            });
        } catch (Exception e) {}
	}

	public MenuItem getSaveItem(){ return this.saveItem; }

	public MenuItem getLoadItem() { return this.loadItem; }

	public MenuItem getTimeItem() { return this.timeItem; }
}
