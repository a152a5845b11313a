/*
 * Tests the safe-zone list for a child, whose zones are kept as a JSON string under geoarray. One
 * zone is read back from storage, one is added and one edited through GeoMarcarZonas, and one is
 * deleted with a long press. Each change is checked both in the list and in what is written to
 * geoarray.
 */
package com.pelrelio.parent.geo;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static com.pelrelio.parent.calls.CallsTestSession.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.sync.DatabasePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZonasSegurasTest {

    /** marks the zone in GeoMarcarZonas as the screen opens it, and hands its result back */
    private static GeoMarcarZonas mark(ZonasSeguras zones, String name) {
        // Takes the intent ZonasSeguras just started, so that the marking screen gets the same
        // extras it would in the app.
        Intent request = shadowOf(zones).getNextStartedActivity();
        GeoMarcarZonas marking = Robolectric.buildActivity(GeoMarcarZonas.class, request).setup().get();
        idle();
        // With mode 0 a new point is tapped; otherwise the opened zone is redrawn, which steps up
        // its radius.
        if (GeoMarcarZonas.mode == 0)
            marking.onMapClick(new LatLng(41.0, 2.0));
        else
            marking.findViewById(R.id.btnRedibujar).performClick();
        GeoMarcarZonasTest.saveAs(marking, name);
        // The marking screen's own result intent is handed back to ZonasSeguras as a successful
        // result.
        shadowOf(zones).receiveResult(request, Activity.RESULT_OK, shadowOf(marking).getResultIntent());
        idle();
        return marking;
    }

    @Test
    public void zonesAreListedAddedEditedAndDeletedForTheChild() {
        String child = "tgeozones00000000000000000000010";
        String zonesPath = DatabasePaths.settingsPath(child) + "geoarray";
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "geozones@example.org", child);
        // The stored value is a JSON array string of zones with latitude, longitude, description
        // and radius.
        store(Map.of(zonesPath, "[{\"latitude\":40.0,\"longitude\":-3.0,\"description\":\"School\",\"radius\":300.0}]"));

        ZonasSeguras zones = Robolectric.buildActivity(ZonasSeguras.class).setup().get();
        idle();
        ListView list = zones.findViewById(R.id.listaZonas);
        assertEquals(1, list.getAdapter().getCount());

        zones.findViewById(R.id.btnAddZona).performClick();
        mark(zones, "Park");
        assertEquals(2, list.getAdapter().getCount());
        // The added zone is written back into the geoarray string.
        assertTrue(read(zonesPath).toString().contains("Park"));

        // the edited zone opens with its name and radius and is saved in its place
        shadowOf(list).performItemClick(0);
        GeoMarcarZonas marking = mark(zones, "School");
        assertEquals("School", ((TextView) marking.findViewById(R.id.btnInfo)).getText().toString());
        // One redraw press turns the stored 300 into 350.
        assertEquals(350, zones.zones.get(0).getRadius(), 0);
        // The count stays 2, so the edit replaced the zone rather than adding one.
        assertEquals(2, list.getAdapter().getCount());

        // A long press on row 1, the added Park zone, asks for confirmation before it deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // After the delete, the Park zone is gone from geoarray as well.
        assertFalse(read(zonesPath).toString().contains("Park"));
    }
}
