/*
 * Checks the geo menu list. With the settings flag zs set and no compass, it shows three rows that
 * open GeoActivity, GeoVigilame and ZonasSeguras in that order. Tapping the toolbar title adds a
 * HelpOverlay on top of the window. After the screen is destroyed, a refresh of the shared
 * SyncManager no longer changes its toolbar text.
 */
package com.pelrelio.parent.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GeoMenuListActivityTest {

    @Test
    public void rowsOpenTheScreensTheDeviceHasAndTheTitleShowsHelp() {
        String child = "tgeomenu000000000000000000000010";
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "geomenu@example.org", child);
        // the child's device reports safe zones and no compass
        CallsTestSession.store(Map.of(DatabasePaths.settingsPath(child) + "zs", true));
        // The controller is kept so that the screen can be destroyed at the end.
        ActivityController<GeoMenuListActivity> screen = Robolectric.buildActivity(GeoMenuListActivity.class).setup();
        GeoMenuListActivity activity = screen.get();

        ListView list = activity.findViewById(R.id.lista);
        // The rows follow this order; the compass row is left out because no compass flag is
        // stored.
        Class<?>[] opens = {GeoActivity.class, GeoVigilame.class, ZonasSeguras.class};
        assertEquals(opens.length, list.getAdapter().getCount());
        for (int row = 0; row < opens.length; row++) {
            shadowOf(list).performItemClick(row);
            // Each tap starts exactly one activity, and getNextStartedActivity consumes it so the
            // next row is checked on its own.
            assertEquals(opens[row].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.findViewById(R.id.bar_top_title).performClick();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The help overlay is added as the last child of the decor view, so it draws over
        // everything.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HelpOverlay);

        // once closed, the screen no longer hears the shared sync manager
        TextView title = activity.findViewById(R.id.bar_top_infoview);
        // The text shown before the close, compared after a rename that would change it if the
        // screen still listened.
        String shown = title.getText().toString();
        screen.pause().stop().destroy();
        AppSettings.getInstance(activity).setHijoNombre(child, "Renamed");
        SyncManager.getInstance(activity).refresh();
        // One second lets the refresh reach any listener still registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, title.getText().toString());
    }
}
