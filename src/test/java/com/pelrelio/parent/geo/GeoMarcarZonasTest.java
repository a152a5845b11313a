/*
 * Drives the zone-marking screen: the map type toggles, a tap places a point, the radius is
 * stepped up and down, and a name dialog saves it. The zone comes back as a GeoItem under the
 * "result" extra with RESULT_OK. saveAs is also used by ZonasSegurasTest, which marks zones
 * through the same screen.
 */
package com.pelrelio.parent.geo;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelrelio.ontab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeoMarcarZonasTest {

    /** the save button, then the name dialog's OK */
    static void saveAs(GeoMarcarZonas activity, String name) {
        // Package-private so that ZonasSegurasTest can save zones the same way.
        activity.findViewById(R.id.btnGuardar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nuevoRegistro)).setText(name);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /** the map type item of the screen's own menu, which keeps its checked state */
    private static void switchMapType(GeoMarcarZonas activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mnuMapa, 0);
    }

    private static String radius(GeoMarcarZonas activity) {
        // Returns the radius label as shown, for example "200M".
        return ((TextView) activity.findViewById(R.id.btnRadio)).getText().toString();
    }

    @Test
    public void aZoneIsMarkedSizedAndReturnedUnderItsName() {
        // as after pairing, which asks for the location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // mode is a static field, so it keeps its value across tests; 0 means the zone is placed
        // by tapping the map, and ZonasSegurasTest branches on the same field.
        GeoMarcarZonas.mode = 0;
        GeoMarcarZonas activity = Robolectric.buildActivity(GeoMarcarZonas.class).setup().get();
        idle();
        // Save stays hidden until a point is placed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnGuardar).getVisibility());
        switchMapType(activity);
        // The first toggle turns the normal map into the hybrid one.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, activity.map.getMapType());

        activity.onMapClick(new LatLng(40.4, -3.7));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGuardar).getVisibility());
        // A new point starts with a radius of 200.
        assertEquals("200M", radius(activity));
        // the map type switched back keeps the placed zone and its controls
        switchMapType(activity);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.map.getMapType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGuardar).getVisibility());
        // an empty name is refused with the dialog left open; on Cancel the point is marked again
        saveAs(activity, "");
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGuardar).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        activity.onMapClick(new LatLng(40.4, -3.7));

        // the step chosen in the menu grows and shrinks the radius, which stops at 0
        shadowOf(activity).clickMenuItem(R.id.mnuMetros);
        ListView steps = ShadowDialog.getLatestDialog().findViewById(R.id.listaOpc);
        // The numbers that follow fit a step of 100 for row 3: one redraw takes 200 to 300; four
        // presses of btn_draw_State go 200, 100, 0 and stay at 0; the last redraw gives 100.
        shadowOf(steps).performItemClick(3);
        activity.findViewById(R.id.btnRedibujar).performClick();
        assertEquals("300M", radius(activity));
        for (int i = 0; i < 4; i++)
            activity.findViewById(R.id.btn_draw_State).performClick();
        assertEquals("0M", radius(activity));
        activity.findViewById(R.id.btnRedibujar).performClick();

        activity.findViewById(R.id.btnDestino).performClick();
        // btnDestino moves the camera to zoom 14.
        assertEquals(14, activity.map.getCameraPosition().zoom, 0);

        saveAs(activity, "Home");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The zone comes back as a GeoItem parcelable under "result".
        GeoItem zone = shadowOf(activity).getResultIntent().getParcelableExtra("result");
        assertEquals("Home", zone.getDescription());
        assertEquals(40.4, zone.getLatitude(), 0);
        // The radius is 100, one step up from the floor of 0.
        assertEquals(100, zone.getRadius(), 0);
    }
}
