/*
 * Shows the parents linked to the selected device and lets the signed-in parent give up or grant
 * the admin role, or unlink a non-admin parent. Rows are rebuilt by loadParents from the locally
 * stored ParentList, which also decides isAdmin for the current user. Changes go through
 * SyncRunner, then a ParentCloud call, and on success onRefresh pulls the list from the server
 * again. That refresh closes the screen when the list comes back empty or the user is no longer an
 * admin. The sync and avatar listeners are added in onResume and removed in onPause, and the
 * resumed flag keeps the offline dialog from showing while paused.
 */
package com.pelrelio.parent.advanced;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.familychat.service.AvatarCache;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.ConfirmDialog;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.PositiveNegativeCallback;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.ActivationSettings;
import com.pelrelio.sync.DeviceManager;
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

/**
 * Acts as its own pull-to-refresh, item click, item long-click and back-key listener.
 */
public class OtherParentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        BackKeyListener {

    /**
     * Obtained in onCreate; when it is null, onCreate returns before any layout is set.
     */
    private SyncManager syncManager = null;
    WaitDialog loadingDialog = null;
    private TextView statusText;
    private AdvancedOptionsAdapter optionsAdapter;
    /**
     * Shared list behind optionsAdapter; loadParents clears and refills it in place, so the
     * adapter sees the new rows without being rebuilt.
     */
    private ArrayList<AdvancedOtherParentOptions> options;
    private ListView listView;
    private MenuItem activateMenuItem = null;
    SwipeRefreshLayout refreshLayout;
    private MenuItem updateMenuItem = null;
    /**
     * Offline dialog, shown when the connection drops or when onResume finds no network, and
     * hidden on reconnect and in onPause.
     */
    private WaitDialog2 connectionMonitor = null;
    /**
     * True between onResume and onPause; connection changes are ignored while it is false.
     */
    private boolean resumed = false;

    /**
     * Whether the signed-in user is an admin of the selected device, recomputed by each
     * loadParents; it gates long-click unlinking and decides whether a server refresh closes the
     * screen.
     */
    boolean isAdmin = false;

    /**
     * On each sync refresh it redraws the header, shows the latest notification, updates the
     * activation icon and rebuilds the rows. Exceptions are swallowed so a failed step does not
     * crash the callback.
     */
    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {

            try{
                updateHeader();
                new NotificationStore(OtherParentActivity.this, DeviceManager.SELECTED).showLatest(OtherParentActivity.this);
                updateActivateIcon();
                loadParents();
            }catch(Exception ex){
            }

        }

        @Override
        public void onConnectionChanged(boolean online) {
            try{
                // Skips the callback until onCreate has built the monitor, and while the activity
                // is paused.
                if(connectionMonitor == null  || !resumed){ return; }
                if(!online){
                    connectionMonitor.show();
                }else{
                    connectionMonitor.hide(true);
                }
            }catch(Exception ex){
            }
        }
    };

    /**
     * The info button opens the devices dialog only when it reports it can be shown; the title
     * shows the help popup from help_otherparent.
     */
    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback(){
        @Override
        public void onInfoClick() {

            try{
                DevicesDialog dialog = new DevicesDialog(OtherParentActivity.this);
                if(dialog.canShow()){
                    dialog.show();
                }
            }catch(Exception ex){
            }

        }

        @Override
        public void onTitleClick() {
            try{
                ToolbarHelper.showPopup(OtherParentActivity.this, 64, R.array.help_otherparent, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay helpOverlay) {
                    }
                });
            }catch(Exception ex){
            }
        }
    };

    /**
     * Redraws the rows when an avatar finishes loading, so the new image appears.
     */
    AvatarCache.AvatarListener avatarListener = new AvatarCache.AvatarListener(){
        @Override
        public void onAvatarLoaded(String localPath) {
            try{
                optionsAdapter.notifyDataSetChanged();
            }catch(Exception ex){
            }
        }
    };

    /**
     * Reads the stored parent list, not a server result. Each parent becomes one row built from
     * its uid, its name and an admin label.
     */
    final void loadParents() {
        try {
            String userId = SessionStore.getUserId();

            ParentList parentList = new ParentList(this, DeviceManager.SELECTED);
            ArrayList<ParentData> list = parentList.getList();

            options.clear();
            // Reset before the loop, so isAdmin stays false when the user's own uid is not in the
            // list.
            isAdmin = false;
            for (ParentData parent : list) {
                String admin = parent.admin == 0? "" : this.getResources().getString(R.string.administratorparent);
                // Type is 5 for an admin and 6 otherwise; the click handlers test getCount against
                // these same two values.
                int type = parent.admin == 0? 6:5;

                options.add(new AdvancedOtherParentOptions(parent.uid, parent.name, admin,
                        R.drawable.ic_text_fields_hijo_black_24dp, type, 0));

                // Only the user's own entry sets isAdmin; for example a list with another admin
                // and this user at admin 0 leaves it false.
                if(parent.uid.equals(userId)){
                    isAdmin = parent.admin != 0;
                }

            }

            optionsAdapter.notifyDataSetInvalidated();
        }catch(Exception ex){
        }
    }

    /**
     * Runs a sync, then fetches the parent list from the server. A failed fetch closes the screen,
     * as does an empty list or a list in which the user is no longer an admin.
     */
    private void refreshFromServer(){
        SyncRunner.run(this, new SyncCallback() {
            @Override
            public boolean onError() {
                // The sync could not run: stops the pull-to-refresh spinner and hides the wait
                // dialog.
                refreshLayout.setRefreshing(false);
                loadingDialog.hideWait(true);
                return false;
            }

            @Override
            public void onSuccess() {
                // The wait dialog is shown only after the sync succeeds, so the onError path only
                // has to stop the spinner.
                loadingDialog.showWait();
                ParentCloud.listParents(OtherParentActivity.this, DeviceManager.SELECTED,
                new ParentCloud.ParentListCallback() {
                    @Override
                    public void onFailure() {
                        try{
                            loadingDialog.hideWait(true);
                            refreshLayout.setRefreshing(false);
                            finish();
                        }catch(Exception ex){
                        }
                    }

                    @Override
                    public void onParentsLoaded(ArrayList<ParentData> list) {
                        try{
                            refreshLayout.setRefreshing(false);

                            if(list.size() == 0){
                                finish();
                            }else{
                                // loadParents rebuilds the rows from ParentList, not from the list
                                // passed here, and recomputes isAdmin, which is checked right
                                // after. For example, after giving up the admin role the flag
                                // comes back false and the screen closes.
                                loadParents();
                                if(!isAdmin){
                                    finish();
                                }
                            }
                        }catch(Exception ex){
                        }

                        // In its own try block so the wait dialog is hidden even when the block
                        // above throws.
                        try{
                            loadingDialog.hideWait(true);
                        }catch(Exception ex){
                        }

                    }
                });
            }
        });
    }

    /**
     * Puts the selected device's name and connection state in the toolbar status text.
     */
    private void updateHeader() {
        try {
            AppSettings settings = AppSettings.getInstance(this);

            String name = settings.getHijoNombre(DeviceManager.SELECTED);
            boolean connected = settings.getConectado(DeviceManager.SELECTED);
            ToolbarHelper.setStatusText(this, statusText, name, connected);
        }catch(Exception ex){
        }
    }
    /**
     * activateMenuItem is null until onCreateOptionsMenu runs, so sync refreshes before that
     * change nothing here. The icon and checked state follow the stored link setting.
     */
    private void updateActivateIcon(){
        AppSettings settings = AppSettings.getInstance(this);
        boolean activado = settings.getLinkEnabled(DeviceManager.SELECTED);

        if(activateMenuItem != null) {
            if (activado) {
                activateMenuItem.setIcon(R.drawable.activated);
                activateMenuItem.setChecked(true);
            } else {
                activateMenuItem.setIcon(R.drawable.desactivated);
                activateMenuItem.setChecked(false);
            }
        }
    }

    /**
     * Every close path goes through here, so each one uses the slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }


    /**
     * Called by the swipe gesture and after a successful admin change or unlink; it shows the
     * spinner before the server refresh.
     */
    @Override
    public void onRefresh() {
        try {
            refreshLayout.setRefreshing(true);
            refreshFromServer();
        }catch(Exception ex){
            loadingDialog.hideWait(true);
        }
    }

    /**
     * Called through BackKeyListener while a wait dialog is up; it closes the screen instead of
     * waiting.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The offline dialog is built before the null check, so it exists even when onCreate
        // returns early.
        syncManager = SyncManager.getInstance(this);
        connectionMonitor = new WaitDialog2(this, this);

        if (syncManager == null) return;

        AppSettings.getInstance(this);

        setContentView(R.layout.activity_otherparent);

        loadingDialog = new WaitDialog(this, this);

        statusText = ToolbarHelper.buildToolbarBar(null, this,
                getString(R.string.other_parent), helpListener);
        updateHeader();

        loadingDialog = new WaitDialog(this, this);
        listView = findViewById(R.id.listaParent);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        // The list is created before loadParents fills it and before the adapter wraps it; both
        // use this same instance.
        options = new ArrayList<AdvancedOtherParentOptions>();

        loadParents();

        optionsAdapter = new AdvancedOptionsAdapter(this, options);
        listView.setAdapter(optionsAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_otherparent, menu);
        // The activation icon can only be synced once the menu exists, so it is done here as well
        // as in sync refreshes.
        activateMenuItem = menu.findItem(R.id.mnuActivar);
        updateActivateIcon();

        updateMenuItem = menu.findItem(R.id.mnuUpdate);

        updateMenuItem.setVisible(true);
        return true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Hides the wait dialog so it does not stay up after the activity is gone.
            loadingDialog.hideWait(true);
        }catch(Exception ex){
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String userId = SessionStore.getUserId();

        // The parent list is read again here so the admin check below uses the stored data, not
        // the rows.
        ParentList parentList = new ParentList(this, DeviceManager.SELECTED);
        ArrayList<ParentData> parents = parentList.getList();

        final AdvancedOtherParentOptions selected = options.get(position);
        final int count = selected.getCount();
        // True when the tapped row is the signed-in user's own; the row title is compared with the
        // user id.
        final boolean thisParent = selected.getTitle().equals(userId);

        // Giving up the admin role needs at least one other admin. The loop skips the user's own
        // entry and sets otherAdmin once any other parent has a nonzero admin flag. With only one
        // parent this branch is skipped, and the tap does nothing.
        if(thisParent && count == 5 && parents.size() > 1){
            boolean otherAdmin = false;
            for(ParentData p : parents){
                if(p.uid.equals(userId)){
                    continue;
                }
                if(otherAdmin || p.admin != 0){
                    otherAdmin = true;
                }
            }
            // No other admin was found, so the user is told another admin is needed and nothing is
            // sent.
            if(!otherAdmin){
                Toast.makeText(OtherParentActivity.this, getString(R.string.otheradminneed), Toast.LENGTH_SHORT).show();
                return;
            }

            ConfirmDialog cd = new ConfirmDialog(OtherParentActivity.this);

            cd.showConfirmDialog(getResources().getString(R.string.areyousureleaveadmin),
            new PositiveNegativeCallback() {
                // The request is sent from onPositive (yes); onNegative does nothing. The other confirm
                // dialogs in this class follow the same pattern.
                @Override
                public void onNegative() {}

                @Override
                public void onPositive() {
                    // After a successful sync, changeAdmin is sent with the user's own id. On
                    // success onRefresh reloads the list, and since the user is no longer an
                    // admin, refreshFromServer then closes the screen.
                    SyncRunner.run(OtherParentActivity.this, new SyncCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            loadingDialog.showWait();
                            ParentCloud.changeAdmin(OtherParentActivity.this, DeviceManager.SELECTED,
                            SessionStore.getUserId(), new ParentCloud.SimpleCallback() {
                                @Override
                                public void onFailure() {
                                    loadingDialog.hideWait(true);
                                }

                                @Override
                                public void onSuccess() {
                                    OtherParentActivity.this.onRefresh();
                                }
                            });

                        }
                    });
                }
            });

            return;
        }

        // A tap on another parent's non-admin row asks for confirmation, then sends changeAdmin
        // with that parent's uid, followed by a refresh on success.
        if(!thisParent && count == 6){
            final String uid = selected.getTitle();
            ConfirmDialog cd = new ConfirmDialog(OtherParentActivity.this);

            cd.showConfirmDialog(getResources().getString(R.string.areyousurebeadmin),
                    new PositiveNegativeCallback() {
                        @Override
                        public void onNegative() {}

                        @Override
                        public void onPositive() {
                            SyncRunner.run(OtherParentActivity.this, new SyncCallback() {
                                @Override
                                public boolean onError() {
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    loadingDialog.showWait();
                                    ParentCloud.changeAdmin(OtherParentActivity.this, DeviceManager.SELECTED,
                                    uid, new ParentCloud.SimpleCallback() {
                                        @Override
                                        public void onFailure() {
                                            loadingDialog.hideWait(true);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            OtherParentActivity.this.onRefresh();
                                        }
                                    });

                                }
                            });
                        }
                    });
        }
    }

    /**
     * Only an admin can unlink, and only from another parent's non-admin row. It returns true,
     * consuming the long press, only when the confirm dialog is shown, and false in every other
     * case, including a caught exception.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (isAdmin) {
                AdvancedOtherParentOptions selected = options.get(position);
                final int count = selected.getCount();
                final String uid = selected.getTitle();

                if (count == 6 && !uid.equals(SessionStore.getUserId())) {
                    ConfirmDialog cd = new ConfirmDialog(OtherParentActivity.this);

                    cd.showConfirmDialog(getResources().getString(R.string.areyousureunlink),
                            new PositiveNegativeCallback() {
                                @Override
                                public void onNegative() {
                                }

                                @Override
                                public void onPositive() {
                                    SyncRunner.run(OtherParentActivity.this, new SyncCallback() {
                                        @Override
                                        public boolean onError() {
                                            return false;
                                        }

                                        @Override
                                        public void onSuccess() {
                                            loadingDialog.showWait();
                                            // Sends the unlink for the selected device with the
                                            // row's uid; on success onRefresh pulls the new list.
                                            ParentCloud.unlinkDevice(OtherParentActivity.this, DeviceManager.SELECTED,
                                                    false, uid, false, false,
                                                    new ParentCloud.SimpleCallback() {
                                                        @Override
                                                        public void onFailure() {
                                                            loadingDialog.hideWait(true);
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            OtherParentActivity.this.onRefresh();
                                                        }
                                                    });
                                        }
                                    });
                                }
                            });

                    return true;
                }
            }
        }catch(Exception ex){
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        switch(id){
            case R.id.mnuActivar:

                // After a sync, it stores the opposite of the item's checked state, so a checked
                // item turns activation off.
                SyncRunner.run(this, new SyncCallback() {
                    @Override
                    public boolean onError() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        if (item.isChecked()) {
                            ActivationSettings.setActivated(DeviceManager.SELECTED, false);
                        } else {
                            ActivationSettings.setActivated(DeviceManager.SELECTED, true);
                        }
                    }
                });

                return true;
            case R.id.mnuUpdate:
                // Pulls the list without setting the swipe spinner; the wait dialog shows once the
                // sync succeeds.
                refreshFromServer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Listeners are removed here and added back in onResume, so callbacks do not reach a
            // paused screen.
            syncManager.removeListener(syncListener);
            AvatarCache.removeListener(avatarListener);

            // Cleared before hiding the offline dialog, so a connection change arriving later
            // cannot show it again while paused.
            resumed = false;
            connectionMonitor.hide(true);

        }catch(Exception ex){
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            resumed = true;
            syncManager.addListener(syncListener);
            AvatarCache.addListener(avatarListener);

            // NetworkMonitor is checked here because no connection callback may arrive while
            // already offline.
            ToolbarHelper.fixToolbarWidth(this);
            // Connectivity is checked directly on resume instead of waiting for an
            // onConnectionChanged callback.
            if (!NetworkMonitor.isOnline(this)) {
                connectionMonitor.show();
            }
        }catch(Exception ex){
        }
    }

    /**
     * The toolbar's up arrow closes the screen with the same animation as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
