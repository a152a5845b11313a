/*
 * Tests the two map screens against positions stored under the child's location path. GeoActivity
 * shows the newest valid position once. GeoVigilame keeps moving its marker and camera as new
 * positions arrive.
 */
package com.pelrelio.parent.geo;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.sync.DatabasePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GeoActivityTest {

    /** a position as the child's device stores it */
    private static Map<String, Object> position(String child, String pushId, double la, double lo) {
        // Each entry is keyed by push id and holds la, lo and a ti timestamp in milliseconds.
        // Every position here has the same ti, so ti cannot be what picks the newest one; -a2 is
        // stored last and sorts after -a1.
        return Map.of(DatabasePaths.locationPath(child) + pushId, Map.of("la", la, "lo", lo, "ti", 1699963200000L));
    }

    @Test
    public void locateShowsTheNewestStoredPosition() {
        String child = "tgeolocate0000000000000000000010";
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "geolocate@example.org", child);
        store(position(child, "-a1", 40.0, -3.0));
        store(position(child, "-a2", 41.5, 2.25));
        // an entry without a longitude is no position
        store(Map.of(DatabasePaths.locationPath(child) + "-a3", Map.of("la", 1.0)));

        // -a3 sorts last, yet the screen must fall back to -a2 because -a3 has no lo.
        GeoActivity activity = Robolectric.buildActivity(GeoActivity.class).setup().get();
        idle();
        // The marker and the camera both move to the chosen point, and the delta of 0 requires an
        // exact match.
        assertEquals(41.5, activity.marker.getPosition().latitude, 0);
        assertEquals(2.25, activity.map.getCameraPosition().target.longitude, 0);
        // The info text shows the day of the stored ti in day-month-year form.
        assertTrue(activity.infoText.getText().toString().contains("14-11-2023"));
    }

    @Test
    public void followMeMovesToEachArrivingPosition() {
        String child = "tgeofollow0000000000000000000010";
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "geofollow@example.org", child);
        store(position(child, "-a1", 40.0, -3.0));

        GeoVigilame activity = Robolectric.buildActivity(GeoVigilame.class).setup().get();
        idle();
        assertEquals(40.0, activity.marker.getPosition().latitude, 0);
        // No idle() follows this store, so the marker has to move as soon as the listener hears
        // the new entry.
        store(position(child, "-a2", 40.001, -3.002));
        assertEquals(40.001, activity.marker.getPosition().latitude, 0);
        assertEquals(-3.002, activity.map.getCameraPosition().target.longitude, 0);
    }
}
