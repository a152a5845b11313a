/*
 * Lets the user place a circular zone on a Google map, size it, name it and hand it back to the
 * calling screen as a GeoItem result. onCreate builds the toolbar and looks up the buttons, then
 * asks for the map; onMapReady either shows an empty map with hidden controls (mode 0) or draws
 * the zone passed in the "direc" extra. A map tap draws a new 200 m zone and shows the controls.
 * The minus and plus handlers resize that zone by the step stored in AppSettings, and the radius
 * dialog changes that step. guardarNuevaZona builds a GeoItem from the selected center and the
 * current radius, sets it as the result and finishes.
 */
package com.pelrelio.parent.geo;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.views.CircleTouchView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GeoMarcarZonas extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, LocationListener {

    /**
     * Chooses the start state in onMapReady: 0 starts with no zone and hidden controls, and any
     * other value loads the zone from the intent. Being static, it holds across instances and
     * keeps whatever value was last stored.
     */
    public static int mode=0;
    GoogleMap map;
    SupportMapFragment mapFragment;
    private GeoItem geoItem;
    private CircleTouchView circleDrawerView;
    GoogleApiClient apiClient;
    /**
     * Center of the zone now on screen, set by a map tap or by the loaded GeoItem; verDestino and
     * the save dialog read it.
     */
    LatLng selectedLatLng;
    private TextView radiusText;
    private TextView infoText;
    private ImageButton redrawButton;
    private ImageButton drawStateButton;
    private ImageButton saveButton;
    private ImageButton destinationButton;

    /**
     * The marker and circle of the current zone; each map tap points them at a new pair, and the
     * radius buttons work on circle.
     */
    Marker marker;
    Circle circle;
    LocationRequest locationRequest;
    private MenuItem distanceItem;
    /**
     * Asks for fine location only when it is not granted yet, first showing an explanation when
     * Android says one is due; request code 99 is the one onRequestPermissionsResult handles.
     */
    private void requestLocationPermission()
        {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location Permission Needed");
                builder.setMessage("This app needs the Location permission, please accept to use location functionality");
                builder.setPositiveButton("OK", (dialog, which) ->
                {
                    //Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions(GeoMarcarZonas.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            99);
                });
                builder.create().show();
                }
            else
                {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
                }
            }
        }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the explicit finish() makes sure it
        // closes either way.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Any failure while building the custom title is logged and skipped, so the map and
        // buttons below are still set up.
        try {

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            TextView textView = new TextView(this);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            textView.setText(getString(R.string.addzone));
            textView.setTextColor(getResources().getColor(R.color.colorAccent));
            textView.setGravity(Gravity.LEFT);

            // Converts 30 dp to pixels with the screen density, e.g. 30 × 2.0 = 60 px on a
            // density-2 screen.
            layoutParams.rightMargin =(int) (30 * Resources.getSystem().getDisplayMetrics().density);

            textView.setLayoutParams(layoutParams);
            textView.setTextSize(24);

            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            Typeface font = ResourcesCompat.getFont(this, R.font.barlow_bold);
            textView.setTypeface(font);

            // With only DISPLAY_SHOW_CUSTOM set, the bar shows textView instead of the default
            // title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(textView);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable upIndicator = this.getResources().getDrawable(R.drawable.ic_back2);
            upIndicator.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upIndicator);
            } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
            }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, which shows or hides the buttons that are
        // looked up below.
        mapFragment.getMapAsync(this);

        destinationButton=findViewById(R.id.btnDestino);

        circleDrawerView = findViewById(R.id.circle_drawer_view);
        // Kept hidden; nothing in this class makes it visible.
        circleDrawerView.setVisibility(View.GONE);

        drawStateButton = findViewById(R.id.btn_draw_State);

        redrawButton = findViewById(R.id.btnRedibujar);
        saveButton = findViewById(R.id.btnGuardar);
        radiusText=findViewById(R.id.btnRadio);
        infoText=findViewById(R.id.btnInfo);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geozonas, menu);
        // Kept so the radius dialog can retitle this item with the chosen step.
        setDistanceItem(menu.findItem(R.id.mnuMetros));
        // These three entries of the shared menu are hidden on this screen.
        menu.findItem(R.id.mnuActivar).setVisible(false);
        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuRastreo).setVisible(false);
        return true;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.mnuMetros:
                showRadiusDialog();
                break;
            case R.id.mnuMapa:
                // A checked item means the hybrid map is showing: the tap goes back to the normal
                // map and shows the satellite icon, and an unchecked tap does the reverse.
                if (item.isChecked()) {
                    setMapType(1);
                    item.setIcon(R.drawable.ic_satellite_black_24dp);
                    item.setChecked(false);
                    } else {
                    setMapType(3);
                    item.setIcon(R.drawable.ic_map_black_24dp);
                    item.setChecked(true);
                    }
                return true;
            }
        // mnuMetros only breaks out of the switch, so it also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
        }

    @Override
    public void onPause()
        {
        super.onPause();
        if(apiClient != null)
            {
            // Stops the updates registered for this listener while the screen is not visible.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        }

    @Override
    public void onConnectionSuspended(int reason) {
        }

    @Override
    public void onConnected(Bundle bundle) {

        // Builds a request for updates every 1000 ms at balanced power accuracy and stores it in
        // locationRequest.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    public MenuItem getDistanceItem() {
        return distanceItem;
    }

    public void setDistanceItem(MenuItem distanceItem) {
        this.distanceItem = distanceItem;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
        {
        }

    @Override
    public void onLocationChanged(Location location)
        {
        }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap)
        {
        this.map = googleMap;
        // Below Android M the permission is granted at install, so the map is set up at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
            // The map setup is skipped here; onRequestPermissionsResult turns on the location
            // layer once the user grants access.
            requestLocationPermission();
            }
        else
            {
            if (apiClient == null)
                {
                buildApiClient();
                }
            // Allowed here because this branch runs only when the location permission is held.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setIndoorLevelPickerEnabled(true);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            }
        // Registered in both branches, so a tap places a zone even when permission is missing.
        map.setOnMapClickListener(this);
        // In mode 0 every control stays hidden until the first tap, where onMapClick shows them.
        if (mode == 0)
            {
            destinationButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            redrawButton.setVisibility(View.INVISIBLE);
            drawStateButton.setVisibility(View.INVISIBLE);
            radiusText.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            }
        else
            {
            // Expects a GeoItem parcelable under "direc"; its description, position and radius
            // fill the screen.
            geoItem = getIntent().getParcelableExtra("direc");
            infoText.setText(geoItem.getDescription());
            // Removes a zone left from an earlier run of this setup so the loaded zone is not
            // drawn twice.
            if (marker != null && circle != null)
                {
                marker.remove();
                circle.remove();
                }
            double latitud = geoItem.getLatitude();
            double longitud = geoItem.getLongitude();
            selectedLatLng = new LatLng(latitud, longitud);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(selectedLatLng);

            markerOptions.draggable(true);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));

            marker = map.addMarker(markerOptions);
            // Zoom 16 centers the view closely on the loaded zone.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 16));
            circle = map.addCircle(new CircleOptions().strokeWidth(0).center(selectedLatLng).radius(geoItem.getRadius()).strokeColor(Color.TRANSPARENT).fillColor(0x55008080).clickable(false));
            // The radius is shown cut to whole meters, e.g. 150.7 becomes "150M".
            radiusText.setText(String.format("%dM", (int) circle.getRadius()));

            }
        }

    @Override
    public void onMapClick(LatLng puntito) {
        // The previous pair is only hidden, not removed, and the fields then point to the new
        // pair, so only the newest zone can be resized or saved.
        if (marker != null && circle != null) {
            marker.setVisible(false);
            circle.setVisible(false);
            }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(puntito);

        markerOptions.draggable(true);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gen));

        marker = map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(puntito, 16));
        // A tapped zone always starts at 200 m, whatever step is set in AppSettings.
        circle = map.addCircle(new CircleOptions().strokeWidth(0).center(puntito).radius(200).strokeColor(Color.TRANSPARENT).fillColor(0x55008080).clickable(false));
        radiusText.setText(String.format("%dM", (int) circle.getRadius()));
        selectedLatLng = puntito;
        destinationButton.setVisibility(View.VISIBLE);
        redrawButton.setVisibility(View.VISIBLE);
        drawStateButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        radiusText.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(String.format("Lat: %f\nLong: %f",puntito.latitude,puntito.longitude));
    }

    /**
     * Shrinks by the AppSettings step, and when the radius is not larger than the step it goes to
     * 0, so it never turns negative: 200 with step 50 gives 150, while 50 or 30 with step 50 gives
     * 0.
     */
    public void disminuir(View view) {
        if (circle.getRadius() > AppSettings.getInstance(this).getMetrosRadio() && circle.getRadius() > 0) {
            circle.setRadius(circle.getRadius() - AppSettings.getInstance(this).getMetrosRadio());
            }
        else
            {
            circle.setRadius(0);
            }
        radiusText.setText(String.format("%dM", (int) circle.getRadius()));
        }

    public void agrandar(View view)
        {

        // Grows by the step with no upper limit, e.g. 200 + 1000 = 1200 m.
        circle.setRadius(circle.getRadius() + AppSettings.getInstance(this).getMetrosRadio());

        radiusText.setText(String.format("%dM", (int) circle.getRadius()));
        }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only its OK and Cancel
     * buttons close it.
     */
    public void guardarNuevaZona(View v) {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
            }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialogo_nuevoregistro);
        TextView title = dialog.findViewById(R.id.txtTitulo);
        title.setVisibility(View.GONE);
        TextView txtTexto = dialog.findViewById(R.id.txtMsg);
        txtTexto.setText(R.string.nuevonombre);
        final EditText input = dialog.findViewById(R.id.nuevoRegistro);
        Button okButton = dialog.findViewById(R.id.btnOk);
        okButton.setText(getString(R.string.guardar));
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // An empty name is refused, and so is "ParentActivation" in any letter case.
                if (input.length() > 0 && !input.getText().toString().equalsIgnoreCase("ParentActivation")) {
                    String descZona = input.getText().toString();
                    // The zone is built from the selected center, the typed name and the current
                    // radius; the empty strings, "0" and 0 are passed as they stand.
                    GeoItem geo= new GeoItem("", "", selectedLatLng.latitude, selectedLatLng.longitude, descZona, "0", circle.getRadius(), 0);
                    // Stores the saved radius as a whole number through setRatioMetros, a separate
                    // setting from the step that setMetrosRadio changes.
                    AppSettings.getInstance(GeoMarcarZonas.this).setRatioMetros((int) circle.getRadius());

                    dialog.dismiss();
                    Intent returnIntent = new Intent();
                    // The caller receives the zone under "result" with RESULT_OK.
                    returnIntent.putExtra("result",geo);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    dialog.dismiss();
                    }
                else
                    {
                    // A refused name leaves the dialog open and the placed zone on the map.
                    return;
                    }
                // Also runs after an accepted name, since finish() only schedules the close; it
                // takes the zone off the map and hides the save button.
                map.setOnMapClickListener(GeoMarcarZonas.this);
                marker.remove();
                if (marker != null) {
                    circle.remove();
                    saveButton.setVisibility(View.GONE);
                    }
                else
                    {
                    circle.remove();
                    }
                dialog.dismiss();

                }
            });

        Button cancelButton = dialog.findViewById(R.id.btnCancel);
        cancelButton.setText(getString(R.string.cancelar));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel takes the zone off the map and hides only the save button; the other
                // controls stay visible.
                map.setOnMapClickListener(GeoMarcarZonas.this);
                if (marker != null) {
                    marker.remove();
                    circle.remove();
                    saveButton.setVisibility(View.GONE);
                    }
                dialog.dismiss();
                }
            });
        dialog.show();
        }

    public void verDestino(View view)
        {
        // Zoom 14 shows a wider area around the zone than the 16 used when it is placed.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 14));
        }

    public void setMapType(int mapType)
        {
        switch (mapType) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                return;
            }
        // Re-runs the whole onMapReady setup after the type change, including the mode-dependent
        // part, only while no zone is on the map, so a placed or edited zone is kept. Only types 1
        // and 3 get here; any other value returns first.
        if (marker == null)
            {
            onMapReady(map);
            }
        }

    /**
     * Connection is asynchronous; the outcome arrives in onConnected or onConnectionFailed, both
     * implemented by this activity.
     */
    protected synchronized void buildApiClient()
        {
        GoogleApiClient.Builder builder=
                new GoogleApiClient.Builder(GeoMarcarZonas.this);
        builder.addConnectionCallbacks(GeoMarcarZonas.this);
        builder.addOnConnectionFailedListener(GeoMarcarZonas.this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        apiClient.connect();
        }

    private void showRadiusDialog() {
        final Dialog dialogo = new Dialog(GeoMarcarZonas.this);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setContentView(R.layout.dialog_escuchame);
        ArrayList<Elementos> elementos = new ArrayList<>();
        // The order of these labels must match the positions handled in the click switch below.
        elementos.add(new Elementos(String.format("5 M"), 0, 10));
        elementos.add(new Elementos(String.format("10 M"), 0, 10));
        elementos.add(new Elementos(String.format("50 M"), 0, 10));
        elementos.add(new Elementos(String.format("100 M"), 0, 10));
        elementos.add(new Elementos(String.format("200 M"), 0, 10));
        elementos.add(new Elementos(String.format("500 M"), 0, 10));
        elementos.add(new Elementos(String.format("1 KM"), 0, 10));
        elementos.add(new Elementos(String.format("5 KM"), 0, 10));
        elementos.add(new Elementos(String.format("10 KM"), 0, 10));
        elementos.add(new Elementos(String.format("50 KM"), 0, 10));

        ElementosAdapter adaptador = new ElementosAdapter(this, elementos, 11);

        ListView lDialogo = dialogo.findViewById(R.id.listaOpc);
        lDialogo.setAdapter(adaptador);

        lDialogo.setOnItemClickListener((parent, view, position, id) ->
        {
            // The tapped row picks the step in meters and retitles the menu item, e.g. row 6
            // stores 1000 and shows "1 KM"; the icon is then cleared so the title is shown.
            switch (position) {
                case 0:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(5);
                    getDistanceItem().setTitle("5 M");
                    break;
                case 1:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(10);
                    getDistanceItem().setTitle("10 M");
                    break;
                case 2:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(50);
                    getDistanceItem().setTitle("50 M");
                    break;
                case 3:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(100);
                    getDistanceItem().setTitle("100 M");
                    break;
                case 4:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(200);
                    getDistanceItem().setTitle("200 M");
                    break;
                case 5:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(500);
                    getDistanceItem().setTitle("500 M");
                    break;
                case 6:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(1000);
                    getDistanceItem().setTitle("1 KM");
                    break;
                case 7:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(5000);
                    getDistanceItem().setTitle("5 KM");
                    break;
                case 8:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(10000);
                    getDistanceItem().setTitle("10 KM");
                    break;
                case 9:
                    AppSettings.getInstance(GeoMarcarZonas.this).setMetrosRadio(50000);
                    getDistanceItem().setTitle("50 KM");
                    break;
                default:
                    // An unknown position returns before dismiss, leaving the dialog open.
                    return;
                }
            getDistanceItem().setIcon(null);
            dialogo.dismiss();
        });

        dialogo.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
        {
        // 99 is the request code used by requestLocationPermission.
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                        if (apiClient == null)
                            {
                            buildApiClient();
                            }
                        // Only the location layer is turned on here; the UI settings and the API
                        // client set in onMapReady's else branch depend on this call path for the
                        // client alone.
                        map.setMyLocationEnabled(true);
                        }
                    } else {
                    // On refusal the map still works for placing zones, just without the location
                    // layer.
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                    }
                return;
                }
            }
        }
 }
