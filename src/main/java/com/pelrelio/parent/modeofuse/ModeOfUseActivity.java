/*
 * Shows and edits the per-mode usage switches of the device stored in DeviceManager.SELECTED as
 * two grids: one grid with a single "all" item, and one grid with eight mode items. populateModes
 * builds both grids from AppSettings flags and from the week planner. Item clicks run through
 * SyncRunner and push status changes with StatusSync. Live updates come from StatusSync and
 * PolicySync into onDataChanged, which rebuilds the grids, while the SyncManager listener added in
 * onResume and removed in onPause refreshes the title, the scheduler and the connection dialog.
 */
package com.pelrelio.parent.modeofuse;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.planner.WeekPlanner;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.PolicySync;
import com.pelrelio.sync.StatusSync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;
import java.util.Calendar;

public class ModeOfUseActivity extends AppCompatActivity implements NodeSyncListener, AdapterView.OnItemClickListener, BackKeyListener {

    /**
     * Created in onCreate only after setContentView succeeds, so it is null before that and after
     * a layout failure; every use sits in a try block that swallows the resulting exception.
     */
    private WaitDialog progressDialog = null;
    private SyncManager syncManager = null;
    /**
     * Connection dialog, shown when the device is offline; it is created before the null check on
     * syncManager, so it exists even when the rest of onCreate is skipped.
     */
    private WaitDialog2 connectionMonitor = null;
    /**
     * True between onResume and onPause; onConnectionChanged reads it to decide whether the
     * connection dialog may change.
     */
    private boolean resumed = false;
    /**
     * Set once in onCreate and applied to the save menu item whenever a grid click or the stored
     * settings flag marks unsaved changes.
     */
    private Drawable saveIcon;
    private MenuItem saveMenuItem;
    /**
     * The eight mode items, in the order added by populateModes; onItemClick indexes this list by
     * grid position, so the list and the adapter of listaModes must stay in step.
     */
    private ArrayList<Elementos> modeItems;
    private GridView listaModes;
    private ElementosAdapter adapterModes;

    @Override
    public void onSyncCancelled() {
        try {
            progressDialog.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveStarted() {
        try {
            progressDialog.showWait();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveFinished() {
        try {
            progressDialog.hideWait(true);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the current local hour in the range 0 to 23, used with getDayOfWeekIndex to query
     * the planner for the present slot.
     */
    public static int getHourOfDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    private TextView titleView;
    private WeekPlanner scheduler;

    /**
     * Writes the child name and connection state of the selected device into the toolbar title
     * view; any failure, such as a null titleView, is ignored.
     */
    private void updateTitle() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            String alias = settings.getHijoNombre(DeviceManager.SELECTED);
            boolean connected = settings.getConectado(DeviceManager.SELECTED);

            ToolbarHelper.setStatusText(this, titleView, alias, connected);
        } catch (Exception e) {
        }
    }

    private LinearLayout notificationLayout;
    private TextView leftNotification;
    private TextView rightNotification;
    /**
     * Holds only the single "all" item; onItemClick reads and updates index 0 of this list.
     */
    private ArrayList<Elementos> mainItems;
    private GridView listaMain;
    private ElementosAdapter adapterMain;

    /**
     * Rebuilds both grids from scratch on each call, replacing the item lists and adapters.
     * Planner entries are loaded only when PlannerActivity.isLocked reports true; otherwise an
     * empty list is loaded, so hasMultiLinks is queried against no entries.
     */
    private void populateModes() {
        AppSettings settings = AppSettings.getInstance(this);

        if (PlannerActivity.isLocked(this) == true) {
            scheduler.load(settings.loadPlannerList(DeviceManager.SELECTED));
        } else {
            scheduler.load(new ArrayList<>());
        }

        // Day and hour select the current planner slot, for example Wednesday at 14:30 gives day 2
        // and hour 14.
        int day = getDayOfWeekIndex();
        int hour = getHourOfDay();

        boolean disabled = false;

        // When the current slot has multiple links, the notification bar is shown with the
        // scheduler text, and disabled becomes true, so every item below receives false as its
        // last constructor argument.
        if (scheduler.hasMultiLinks(day, hour)) {
            notificationLayout.setVisibility(LinearLayout.VISIBLE);
            leftNotification.setText(getString(R.string.scheduleractive));
            rightNotification.setText("");
            rightNotification.setVisibility(View.GONE);
            disabled = true;
        } else {
            rightNotification.setVisibility(View.VISIBLE);
            notificationLayout.setVisibility(LinearLayout.GONE);
        }

        mainItems = new ArrayList<>();
        modeItems = new ArrayList<>();

        // Each mode gets the value 10 when its settings flag equals 1, and 9 otherwise. The value
        // selects the normal or the "_disabled" drawable below and is stored in the item, where
        // onItemClick later tests it against 10.
        int modAll = 9;
        if (settings.getModoTodo(DeviceManager.SELECTED) == 1) {
            modAll = 10;
        }
        int modRec = 9;
        if (settings.getModoRecentlyInstalled(DeviceManager.SELECTED) == 1) {
            modRec = 10;
        }
        int modFeat = 9;
        if (settings.getModoNoche(DeviceManager.SELECTED) == 1) {
            modFeat = 10;
        }
        int modStudy = 9;
        if (settings.getModoNav(DeviceManager.SELECTED) == 1) {
            modStudy = 10;
        }
        int modGames = 9;
        if (settings.getModoJuego(DeviceManager.SELECTED) == 1) {
            modGames = 10;
        }
        int modEbooks = 9;
        if (settings.getModoEbook(DeviceManager.SELECTED) == 1) {
            modEbooks = 10;
        }
        int modPlayer = 9;
        if (settings.getModoMultim(DeviceManager.SELECTED) == 1) {
            modPlayer = 10;
        }
        int modCamera = 9;
        if (settings.getModoCam(DeviceManager.SELECTED) == 1) {
            modCamera = 10;
        }
        int modSocial = 9;
        if (settings.getModoSocial(DeviceManager.SELECTED) == 1) {
            modSocial = 10;
        }
        // The "all" item also switches its title string, not only its drawable, depending on
        // whether the flag is set.
        if(modAll==10) {
            mainItems.add(new Elementos(getString(R.string.modefull), R.drawable.completo, modAll, disabled == false));
        }else{
            mainItems.add(new Elementos(getString(R.string.mode_alllimitedmain), R.drawable.completo_disabled, modAll, disabled == false));
        }

        adapterMain = new ElementosAdapter(this, mainItems, 5);
        listaMain.setOnItemClickListener(this);
        listaMain.setAdapter(adapterMain);

        // The fourth argument is the mode number, 0 to 7, that onItemClick reads as mode and
        // passes to StatusSync.setStatus.
        if(modRec==10) {
            modeItems.add(new Elementos(getString(R.string.modorecentylyinstalled), R.drawable.recieninstall, modRec, 0, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modorecentylyinstalled), R.drawable.recieninstall_disabled, modRec, 0, disabled == false));
        }
        if(modFeat==10) {
            modeItems.add(new Elementos(getString(R.string.modefeatured), R.drawable.destacadas, modFeat, 1, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modefeatured), R.drawable.destacadas_disabled, modFeat, 1, disabled == false));
        }
        if(modStudy==10) {
            modeItems.add(new Elementos(getString(R.string.modoestudio), R.drawable.estudio, modStudy, 2, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modoestudio), R.drawable.estudio_disabled, modStudy, 2, disabled == false));
        }
        if(modGames==10) {
            modeItems.add(new Elementos(getString(R.string.modegames), R.drawable.juegoonline, modGames, 3, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modegames), R.drawable.juegoonline_disabled, modGames, 3, disabled == false));
        }
        if(modEbooks==10) {
            modeItems.add(new Elementos(getString(R.string.modeebook), R.drawable.ebook, modEbooks, 4, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modeebook), R.drawable.ebook_disabled, modEbooks, 4, disabled == false));
        }
        if(modPlayer==10) {
            modeItems.add(new Elementos(getString(R.string.modemedialplayer), R.drawable.musica, modPlayer, 5, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modemedialplayer), R.drawable.musica_disabled, modPlayer, 5, disabled == false));
        }
        if(modCamera==10) {
            modeItems.add(new Elementos(getString(R.string.modecamera), R.drawable.camara, modCamera, 6, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modecamera), R.drawable.camara_disabled, modCamera, 6, disabled == false));
        }
        if(modSocial==10) {
            modeItems.add(new Elementos(getString(R.string.modesocialnetworks), R.drawable.snapchat, modSocial, 7, disabled == false));
        }else{
            modeItems.add(new Elementos(getString(R.string.modesocialnetworks), R.drawable.snapchat_disabled, modSocial, 7, disabled == false));
        }
        // Both grids share this activity as their click listener; onItemClick tells them apart by
        // comparing the parent with listaMain or listaModes.
        adapterModes = new ElementosAdapter(this, modeItems, 4);
        listaModes.setOnItemClickListener(this);
        listaModes.setAdapter(adapterModes);
    }

    /**
     * Converts Calendar.DAY_OF_WEEK, which runs from Sunday as 1 to Saturday as 7, into a
     * Monday-based index. Monday gives 2 - 2 = 0 and Saturday gives 5, while Sunday gives -1,
     * which is mapped to 6, so the result always lies in 0 to 6.
     */
    public static int getDayOfWeekIndex() {
        Calendar cal = Calendar.getInstance();

        int day = cal.get(Calendar.DAY_OF_WEEK) - 2;

        if (day < 0)
            day = 6;

        return day;
    }

    /**
     * All view setup and the first populateModes happen inside one try block; any exception there
     * is logged and onCreate returns without starting the live sync. When SyncManager.getInstance
     * returns null, nothing but the connection dialog is created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = SyncManager.getInstance(this);
        connectionMonitor = new WaitDialog2(this, this);

        if (syncManager != null) {

            try {

                setContentView(R.layout.activity_modos_uso);
                findViewById(R.id.baseLayout);

                progressDialog = new WaitDialog(this, this);

                // Builds the custom toolbar and returns its title view; toolListener receives
                // title and info clicks.
                titleView = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.modesofuse), toolListener);

                updateTitle();

                scheduler = new WeekPlanner(this, DeviceManager.SELECTED);

                notificationLayout = findViewById(R.id.layNotification);
                leftNotification = findViewById(R.id.leftNotification);
                rightNotification = findViewById(R.id.rightNotification);

                listaMain=findViewById(R.id.listaMain);

                // The save icon must be stored before the options menu is created, because
                // onCreateOptionsMenu may apply it right away.
                setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
                listaModes = findViewById(R.id.listaOpc);
                populateModes();

            }catch(Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                return;
            }
            try {
                // Only after SyncRunner reports success does the wait dialog appear and live
                // status and policy updates start with the true flag; the wait dialog is hidden
                // again by onDataChanged, onSaveFinished or onSyncCancelled. onError returning
                // false adds no handling of its own.
                SyncRunner.run(this, new SyncCallback() {
                    @Override
                    public void onSuccess() {
                        progressDialog.showWait();
                        StatusSync.startLive(ModeOfUseActivity.this, DeviceManager.SELECTED, true, ModeOfUseActivity.this);
                        PolicySync.register(ModeOfUseActivity.this, DeviceManager.SELECTED, true, ModeOfUseActivity.this);
                    }

                    @Override
                    public boolean onError() {
                        return false;
                    }
                });
            }catch(Exception ex){}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hazmecaso, menu);

        // Set correct visibility for items
        menu.findItem(R.id.mnuTime).setVisible(false);

        menu.findItem(R.id.mnuCargar).setVisible(false);

        // The save item stays hidden, but it is stored so that item clicks can change its icon and
        // enabled state. getSaveMenuItem returns null until this method has run.
        MenuItem save = menu.findItem(R.id.mnuGuardar);
        save.setVisible(false);
        setSaveMenuItem(save);

        // A stored flag, set by clicks on the main grid, marks earlier unsaved changes, so the
        // save item is re-enabled with its icon when the menu is rebuilt.
        AppSettings settings = AppSettings.getInstance(this);

        if (settings.getDisqueteModoSuso()) {
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);

        }

        return true;
    }

    /**
     * Title clicks open the help overlay for this screen and the tap callback does nothing
     * further; info clicks show the devices dialog only when it reports it can be shown.
     */
    ToolbarHelper.ToolbarCallback toolListener = new ToolbarHelper.ToolbarCallback() {
        @Override
        public void onTitleClick() {
            try {
                ToolbarHelper.showPopup(ModeOfUseActivity.this, 64, R.array.help_modeofuse, new HelpOverlay.OnOverlayTapListener() {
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
                final DevicesDialog dialog = new DevicesDialog(ModeOfUseActivity.this);

                if (dialog.canShow()) {

                    dialog.show();

                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Stops the live status stream and policy updates started in onCreate and onRefresh. All three
     * calls share one try block, so a failure in hiding the wait dialog, for example when it was
     * never created, skips the two unregister calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            progressDialog.hideWait(true);
            StatusSync.stopListening(this);
            PolicySync.unregister(this);
        } catch (Exception e) {
        }
    }

    /**
     * Both the load and the save items open the same confirmation dialog, and either button only
     * dismisses it; returning true marks the item as handled. Both items are hidden in
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.mnuCargar) {

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.confirm));
            alertDialog
                    .setMessage(getString(R.string.areyousurenorm));
            alertDialog.setPositiveButton(getString(R.string.si),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int which) {

                            dialog.dismiss();
                        }
                    });

            alertDialog.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
            alertDialog.create().show();

            return true;
        } else if (id == R.id.mnuGuardar) {

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.confirm));
            alertDialog
                    .setMessage(getString(R.string.areyousurenorm));
            alertDialog.setPositiveButton(getString(R.string.si),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int which) {

                            dialog.dismiss();
                        }
                    });

            alertDialog.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
            alertDialog.create().show();

            return true;
        }

        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onPause() {
        super.onPause();

        // Removes the listener that onResume adds. Clearing resumed stops onConnectionChanged from
        // showing the connection dialog while the screen is not in front.
        try {
            resumed = false;
            connectionMonitor.hide(true);
            syncManager.removeListener(syncListener);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the connection dialog at once when already offline, since onConnectionChanged reports
     * only later changes; the listener added here is removed again in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            resumed = true;
            ToolbarHelper.fixToolbarWidth(this);

            if (!NetworkMonitor.isOnline(this)) {
                connectionMonitor.show();
            }

            syncManager.addListener(syncListener);
        } catch (Exception e) {
        }
    }

    /**
     * Called by the sync layer when data for the device changes. The two try blocks are separate
     * so that a failure while rebuilding the grids still hides the wait dialog.
     */
    @Override
    public void onDataChanged() {
        try {
            populateModes();
        } catch (Exception e) {
        }

        try {
            progressDialog.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        getSaveMenuItem().isEnabled();
        finish();
        return true;
    }

    @Override
    public void onBackPressedWhileWaiting() {

        finish();
    }

    /**
     * Every exit path, including back, up navigation and onBackPressedWhileWaiting, goes through
     * this override, so each one plays the slide-out animation.
     */
    @Override
    public void finish() {

        super.finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        getSaveMenuItem().isEnabled();
        finish();
    }

    /**
     * Registered only while the activity is resumed, so refreshes and connection changes arriving
     * while it is paused are not handled here.
     */
    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                updateTitle();

                // Recreates the scheduler for the currently selected device. The grids are rebuilt
                // only when onDataChanged runs populateModes.
                scheduler = new WeekPlanner(ModeOfUseActivity.this, DeviceManager.SELECTED);

                // Restarts the live status and policy updates for the currently selected device
                // with the false flag, where onCreate passes true, then shows the latest stored
                // notification for that device.
                StatusSync.startLive(ModeOfUseActivity.this, DeviceManager.SELECTED, false, ModeOfUseActivity.this);
                PolicySync.register(ModeOfUseActivity.this, DeviceManager.SELECTED, false, ModeOfUseActivity.this);

                new NotificationStore(ModeOfUseActivity.this, DeviceManager.SELECTED).showLatest(ModeOfUseActivity.this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionChanged(boolean online) {
            try {
                if (connectionMonitor != null) {
                    // Only while resumed: offline shows the connection dialog and online hides it.
                    if (resumed == true) {
                        if (!online) {
                            connectionMonitor.show();
                        } else {
                            connectionMonitor.hide(true);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Returns the child view of gridView for an adapter position. Positions from the first visible
     * position up to first + getCount() - 1 map to a child by offset, for example first 0 and
     * position 0 give child 0. Positions outside that range get a new view from the adapter
     * without a recycled view, so changes to it do not reach the screen.
     */
    public View getVisibleChild(int position, GridView gridView) {

        final int firstListItemPosition = gridView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + gridView.getCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return gridView.getAdapter().getView(position, null, gridView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return gridView.getChildAt(childIndex);
        }
    }

    /**
     * Ignores clicks on views that are not enabled, such as items built while the planner slot is
     * active. The actual change runs in the SyncRunner success callback, and any exception inside
     * it is swallowed.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        try {
            if (view.isEnabled()) {

                SyncRunner.run(this, new SyncCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            // The only item of the main grid toggles all modes at once: activating
                            // sends status 1 to setAllStatus and deactivating sends 0. Either way
                            // the save item is enabled and the unsaved flag is persisted so
                            // onCreateOptionsMenu can restore it.
                            if (parent == listaMain) {
                                if (position == 0) {
                                    if (!view.isActivated()) {
                                        StatusSync.setAllStatus(DeviceManager.SELECTED,1);

                                        view.setActivated(true);
                                    } else {

                                        StatusSync.setAllStatus(DeviceManager.SELECTED,0);

                                        view.setActivated(false);
                                    }

                                }
                                getSaveMenuItem().setIcon(getSaveIcon());
                                getSaveMenuItem().setEnabled(true);
                                AppSettings settings = AppSettings.getInstance(getApplicationContext());
                                settings.setDisqueteModoSuso(true);

                            } else if (parent == listaModes) {
                                // all other modes already active: activating this one completes the set
                                int countFilled=7;
                                // mode is the mode number stored by populateModes, not the grid
                                // position, although both run from 0 to 7 in the present order.
                                int mode=modeItems.get(position).mode;
                                if (!view.isActivated()) {


                                    // Counts the items whose value is already 10 before this one
                                    // is marked. With no active items enabled stays -1; with one
                                    // to six it is 0; with seven of the eight active it becomes 1.
                                    // For example, when the other seven modes are on and this one
                                    // is switched on, setStatus receives 1.
                                    int enabled=-1;
                                    int count = 0;
                                    for (int i = 0; i < modeItems.size(); i++) {

                                        if (modeItems.get(i).getCount() == 10) {
                                            count++;
                                            enabled = 0;
                                        }
                                    }
                                    if (count == countFilled) {
                                        enabled = 1;
                                    }

                                    // The view and the item value are updated before setStatus, so
                                    // a later click counts this item as active.
                                    view.setActivated(true);
                                    modeItems.get(position).setCount(10);
                                    StatusSync.setStatus(DeviceManager.SELECTED,enabled,mode,1);


                                } else {

                                    // Turning any single mode off also clears the "all" item, both
                                    // its view and its stored value 9, and sends 0 as the enabled
                                    // value for this mode.
                                    getVisibleChild(0, listaMain).setActivated(false);
                                    mainItems.get(0).setCount(9);
                                    view.setActivated(false);
                                    modeItems.get(position).setCount(9);
                                    StatusSync.setStatus(DeviceManager.SELECTED,0,mode,0);
                                }
                                // Unlike the main grid branch, this branch does not persist the
                                // unsaved flag, so after a menu rebuild the save item's state
                                // comes only from that flag.
                                getSaveMenuItem().setIcon(getSaveIcon());
                                getSaveMenuItem().setEnabled(true);

                            }
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public boolean onError() {
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    /**
     * Stores the menu item passed from onCreateOptionsMenu; callers that read it before that point
     * receive null.
     */
    public void setSaveMenuItem(MenuItem save) {

        saveMenuItem = save;
    }

    public MenuItem getSaveMenuItem() {
        return saveMenuItem;
    }

    public Drawable getSaveIcon() {
        return saveIcon;
    }

    public void setSaveIcon(Drawable icon) {
        this.saveIcon = icon;
    }
}
