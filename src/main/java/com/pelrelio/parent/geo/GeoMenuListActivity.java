/*
 * Shows the geolocation menu for the currently selected device and opens the matching screen when
 * a row is tapped. Each row carries a tag of 0 to 3 that picks GeoActivity, GeoVigilame,
 * ZonasSeguras or BrujulaActivity; rows 2 and 3 appear, and open, only while AppSettings reports
 * the feature for the selected device. A listener on the shared SyncManager refreshes the toolbar
 * status on sync and shows or hides a waiting dialog as the connection changes. The active flag,
 * set in onResume and cleared in onPause, keeps that dialog from appearing while the screen is in
 * the background.
 */
package com.pelrelio.parent.geo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncManager;

import java.util.ArrayList;

public class GeoMenuListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BackKeyListener {


    private ListView listView;

    private ArrayList<Elementos> elementos;
    private ElementosAdapter adapter;
    private TextView titleView;
    /**
     * Shared sync service; without it onCreate builds no layout at all.
     */
    private SyncManager syncClient = null;
    private WaitDialog2 offlineDialog = null;
    /**
     * True only between onResume and onPause.
     */
    private boolean active = false;


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    SyncListener syncListener = new SyncListener() {
        @Override
        public void onRefresh() {
            try {
                // Re-reads the selected device's name and connection state into the toolbar after
                // each sync.
                loadSelected();

                } catch (Exception ex)
                {
                }
            }

        @Override
        public void onConnectionChanged(boolean online) {
            try {

                // The wait dialog is shown while online is false and hidden once it turns
                // true, but only while the screen is in the foreground.
                if ((offlineDialog != null) && active) {
                    if (!online)
                        offlineDialog.show();
                    else
                        offlineDialog.hide(true);
                    }
                } catch (Exception ex) {
                }
            }
        };
    ToolbarHelper.ToolbarCallback toolbarListener = new ToolbarHelper.ToolbarCallback() {
        @Override
        public void onTitleClick()
            {
            try {

                // Shows the help popup; its tap handler does nothing.
                ToolbarHelper.showPopup(GeoMenuListActivity.this, 64, R.array.help_menugeo, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay overlay)
                        {

                        }
                    });
                } catch (Exception ex) {
                }
            }

        @Override
        public void onInfoClick()
            {
            try {
                // The devices dialog is shown only when it reports that it can be.
                DevicesDialog dialog = new DevicesDialog(GeoMenuListActivity.this);
                if (dialog.canShow())
                    dialog.show();

                } catch (Exception ex)
                {
                }

            }
        };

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
        syncClient = SyncManager.getInstance(this);
        // Built before the null check so onPause and onResume always have a dialog to hide or
        // show.
        offlineDialog = new WaitDialog2(GeoMenuListActivity.this,this);
        // Without a SyncManager no layout is set, listView stays null, and the adapter call in
        // onResume ends in its empty catch.
        if (syncClient != null) {
            syncClient.addListener(syncListener);
            setContentView(R.layout.activity_geo_family);
            try {
                // titleView has to exist before loadSelected, which writes the status into it.
                titleView = ToolbarHelper.buildToolbarBar(null,this,
                        getString(R.string.geoschool), toolbarListener);
                loadSelected();
                } catch (Exception ex) {
                Log.d("Genio", Log.getStackTraceString(ex));
                }
            listView=findViewById(R.id.lista);
            elementos=new ArrayList<Elementos>();

            loadItems();

            }

        }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // The index into elementos comes from the adapter's item id, not from position, so that id
        // must match the row's place in the list.
        int posicion=(int)parent.getItemIdAtPosition(position);
        Elementos el=elementos.get(posicion);

        // The tag is the third argument given in loadItems, and it selects the screen.
        switch(el.getCount())
        {
            case 0:
                listView.setOnItemClickListener(this);
                intent = new Intent(this, GeoActivity.class);
                startActivity(intent);
                break;
            case 1:
                listView.setOnItemClickListener(this);
                intent = new Intent(this, GeoVigilame.class);
                startActivity(intent);
                break;
            case 2:
                // The zones flag is checked again at tap time; when it is off the tap does
                // nothing.
                if (AppSettings.getInstance(this).getExisteZs(DeviceManager.SELECTED))
                {
                    listView.setOnItemClickListener(this);
                    intent = new Intent(this, ZonasSeguras.class);
                    startActivity(intent);
                    }

                break;
            case 3:
                if(!AppSettings.getInstance(this).getExisteCompass(DeviceManager.SELECTED))
                    return;
                listView.setOnItemClickListener(this);
                intent = new Intent(this, BrujulaActivity.class);
                startActivity(intent);

                break;
            default:
                // Any tag other than 0 to 3 shows a message; loadItems only adds those four.
                Toast.makeText(this, getString(R.string.msgvigilame), Toast.LENGTH_SHORT).show();
                break;

            }
        }

    @Override
    public void onPause() {
        super.onPause();
        try {
            active = false;
            // Hidden on leaving so the waiting dialog does not stay over other screens.
            offlineDialog.hide(true);
            } catch (Exception ex) {
            }
        }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The same adapter is set again on every return to the screen.
            listView.setAdapter(adapter);

            } catch (Exception ex)
            {
            }

        try {
            active = true;
            ToolbarHelper.fixToolbarWidth(GeoMenuListActivity.this);
            // Connection changes that happened in the background were ignored, so the state is
            // checked again on return.
            if (!NetworkMonitor.isOnline(GeoMenuListActivity.this)){
                offlineDialog.show();
                }
            } catch (Exception ex)
            {
            }
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener added in onCreate is dropped, so the shared SyncManager keeps no closed
        // screen.
        try {
            syncClient.removeListener(syncListener);
            } catch (Exception ex) {
            }
        }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    public void loadItems()
        {
        // The first two rows are always present; rows 2 and 3 depend on the settings of the
        // selected device.
        elementos.add(new Elementos(getString(R.string.geolocalizer), R.drawable.ic_gps_fixed_black_24dp, 0));
        elementos.add(new Elementos(getString(R.string.sigueme), R.drawable.ic_directions2_walk_black_24dp, 1));
        if (AppSettings.getInstance(this).getExisteZs(DeviceManager.SELECTED))
            elementos.add(new Elementos(getString(R.string.zonasseguras), R.drawable.ic_secure_zones, 2));
        if(AppSettings.getInstance(this).getExisteCompass(DeviceManager.SELECTED))
            elementos.add(new Elementos(getString(R.string.brujula), R.drawable.ic_explore2_black_24dp, 3));
        adapter = new ElementosAdapter(this, elementos);

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        }

    private void loadSelected() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            // Name and connection state are both read for DeviceManager.SELECTED, the device the
            // whole menu refers to.
            String name = settings.getHijoNombre(DeviceManager.SELECTED);
            boolean connected = settings.getConectado(DeviceManager.SELECTED);
            ToolbarHelper.setStatusText(this, titleView, name, connected);

        } catch (Exception ex) {
        }
    }
    }
