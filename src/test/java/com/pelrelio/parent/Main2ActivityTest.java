/*
 * Checks Main2Activity's menu for a signed-in parent with one linked child. Each row must start
 * its screen, and that screen must open without finishing at once. The toolbar item must open
 * device choice, and back must take two presses to exit.
 */
package com.pelrelio.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.advanced.MenuAdvancedActivity;
import com.pelrelio.parent.apps.ActivityApps;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.parent.calls.MenuCallActivity;
import com.pelrelio.parent.conf.ConfActivity;
import com.pelrelio.parent.devices.ElegirDispositivo;
import com.pelrelio.parent.geo.GeoMenuListActivity;
import com.pelrelio.parent.listentome.ListentomeActivity;
import com.pelrelio.parent.modeofuse.ModeOfUseActivity;
import com.pelrelio.parent.navigator.MenuNavigatorActivity;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.sync.DatabasePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    @Test
    public void eachEntryOpensItsScreenTheMenuOpensDeviceChoiceAndBackTwiceExits() {
        String child = "tmainmenu00000000000000000000010";
        // The child is linked and given a name and the nv flag before the menu is built, so the
        // menu starts with its data in place.
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "menu@example.org", child);
        CallsTestSession.store(Map.of(DatabasePaths.settingsPath(child) + "na", "Sam",
                DatabasePaths.settingsPath(child) + "nv", true));
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity menu = controller.get();

        // The expected screens in row order: row i must start opens[i].
        Class<?>[] opens = {ListentomeActivity.class, ModeOfUseActivity.class, ActivityApps.class,
                PlannerActivity.class, ConfActivity.class, MainChatActivity.class, GeoMenuListActivity.class,
                MenuCallActivity.class, MenuAdvancedActivity.class, MenuNavigatorActivity.class};
        ListView list = menu.findViewById(R.id.listaMenu);
        // The row count must match, so an added or removed entry fails here first.
        assertEquals(opens.length, list.getAdapter().getCount());
        for (int row = 0; row < opens.length; row++) {
            shadowOf(list).performItemClick(row);
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(opens[row].getName(), started.getComponent().getClassName());
            // The started intent is set up as a real screen. Not finishing at once shows that the
            // screen accepted the intent and the session.
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(opens[row].asSubclass(Activity.class), started).setup();
            assertFalse(opens[row].getSimpleName(), screen.get().isFinishing());
            // Each screen is torn down and the menu is paused and resumed, as on a return, before
            // the next row is tried.
            screen.pause().stop().destroy();
            controller.pause().resume();
        }

        shadowOf(menu).clickMenuItem(R.id.mnuSnumber);
        assertEquals(ElegirDispositivo.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.onBackPressed();
        // The first back only shows the toast from R.string.dosvecessalir.
        assertEquals(menu.getString(R.string.dosvecessalir), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        // A second back press then finishes the menu.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
