package com.pelrelio.parent.geo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.LocationSync;
import com.pelrelio.sync.NodeSyncListener;

import java.util.ArrayList;

/**
 * Shows on the map the last position that the device in DeviceManager.SELECTED stored, and moves
 * to each newer one.
 */
public class GeoActivity extends AppCompatActivity implements OnMapReadyCallback, NodeSyncListener {

    GoogleMap map;
    Marker marker;
    TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ToolbarHelper.createTitleBar(this, getString(titleId()));
        infoText = findViewById(R.id.txtInfo);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    int titleId() {
        return R.string.geolocalizer;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The positions are drawn only once the map exists, so the listener starts here.
        LocationSync.register(this, DeviceManager.SELECTED, true, this);
    }

    @Override
    protected void onDestroy() {
        LocationSync.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onDataChanged() {
        runOnUiThread(() -> showLocations(LocationSync.getLocations(DeviceManager.SELECTED)));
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

    /**
     * locations are oldest first; the last one gets the marker and the camera
     */
    void showLocations(ArrayList<GeoItem> locations) {
        if (locations.isEmpty()) {
            infoText.setText(R.string.nolocation);
            return;
        }
        if (marker != null)
            marker.remove();
        marker = addPoint(locations.get(locations.size() - 1));
    }

    /** a marker at the position, with the camera on it and its time in the info text */
    Marker addPoint(GeoItem location) {
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        Marker added = map.addMarker(new MarkerOptions().position(point)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
        infoText.setText(getString(R.string.lastlocation, location.getDate()));
        return added;
    }
}
