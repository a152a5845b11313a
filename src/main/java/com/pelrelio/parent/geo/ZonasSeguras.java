/*
 * The zones live in the zones list. reload fills it from AppSettings and rebuilds one row per
 * zone. openZone stores the position in editing and starts GeoMarcarZonas. onActivityResult then
 * either replaces the edited zone or appends a new one. Every change, whether from a result or a
 * confirmed delete, goes through save: it writes the JSON to AppSettings, sends it through
 * LocationSync and calls reload. Settings updates from the device also call reload, so zones
 * always becomes whatever list is stored.
 */
package com.pelrelio.parent.geo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.LocationSync;
import com.pelrelio.sync.NodeSyncListener;

import java.util.ArrayList;

/**
 * The safe zones of the device in DeviceManager.SELECTED. A tap on a zone edits it in
 * GeoMarcarZonas, a long press deletes it, and the button adds one; every change is saved for the
 * device as the JSON list of its GeoItems.
 */
public class ZonasSeguras extends AppCompatActivity implements NodeSyncListener {

    /**
     * onActivityResult checks this code, so results from any other request are ignored.
     */
    private static final int REQUEST_ZONE = 1;

    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private ListView listView;
    ArrayList<GeoItem> zones = new ArrayList<>();
    /** the zone open in GeoMarcarZonas, -1 for a new one */
    private int editing = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zonas_seguras);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ToolbarHelper.createTitleBar(this, getString(R.string.zonasseguras));
        listView = findViewById(R.id.listaZonas);
        listView.setOnItemClickListener((parent, view, position, id) -> openZone(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(position);
            return true;
        });
        findViewById(R.id.btnAddZona).setOnClickListener(v -> openZone(-1));
        reload();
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

    /**
     * A parse failure or a null result gives an empty list, so callers never get null.
     */
    static ArrayList<GeoItem> readZones(String json) {
        ArrayList<GeoItem> list = null;
        try {
            list = gson.fromJson(json, new TypeToken<ArrayList<GeoItem>>() {}.getType());
        } catch (Exception ex) {
        }
        return list != null ? list : new ArrayList<GeoItem>();
    }

    private void reload() {
        // The list object is replaced on each reload, including reloads caused by device updates.
        zones = readZones(AppSettings.getInstance(this).getGeoArray(DeviceManager.SELECTED));
        ArrayList<Elementos> rows = new ArrayList<>();
        for (GeoItem zone : zones)
            rows.add(new Elementos(getString(R.string.zonerow, zone.getDescription(), (int) zone.getRadius()),
                    R.drawable.ic_secure_zones, 2));
        listView.setAdapter(new ElementosAdapter(this, rows));
    }

    /**
     * GeoMarcarZonas opens empty for a new zone (mode 0) and shows the zone given as "direc" for
     * any other mode.
     */
    private void openZone(int position) {
        // The position is kept until the result arrives; -1 means the result is a new zone.
        editing = position;
        GeoMarcarZonas.mode = position < 0 ? 0 : 1;
        Intent intent = new Intent(this, GeoMarcarZonas.class);
        if (position >= 0)
            intent.putExtra("direc", zones.get(position));
        startActivityForResult(intent, REQUEST_ZONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ZONE || resultCode != RESULT_OK || data == null)
            return;
        GeoItem zone = data.getParcelableExtra("result");
        // A reload while the editor was open may have shortened the list. For example, if editing
        // is 3 but zones now holds 2 items, the result is appended instead of replacing an entry.
        if (editing >= 0 && editing < zones.size())
            zones.set(editing, zone);
        else
            zones.add(zone);
        save();
    }

    private void confirmDelete(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        ((TextView) dialog.findViewById(R.id.txtTitulo)).setText(R.string.zonasseguras);
        ((TextView) dialog.findViewById(R.id.txtMsg)).setText(getString(R.string.deletezone, zones.get(position).getDescription()));
        // This hides the part of the shared dialog layout that this confirmation does not use.
        dialog.findViewById(R.id.nuevoRegistro).setVisibility(View.GONE);
        Button ok = dialog.findViewById(R.id.btnOk);
        ok.setText(R.string.zonedelete);
        ok.setOnClickListener(v -> {
            // The position was taken when the dialog opened. A reload before OK is pressed may
            // make it point to another zone, or past the end of the list.
            zones.remove(position);
            save();
            dialog.dismiss();
        });
        Button cancel = dialog.findViewById(R.id.btnCancel);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /** kept here at once, and sent to the device's settings */
    private void save() {
        // The whole list is written again, replacing the stored one.
        String json = gson.toJson(zones);
        AppSettings.getInstance(this).setGeoArray(DeviceManager.SELECTED, json);
        LocationSync.saveZones(DeviceManager.SELECTED, json);
        // reload reads the list back from AppSettings, so the rows show what was just stored.
        reload();
    }

    @Override
    public void onDataChanged() {
        runOnUiThread(this::reload);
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
