/*
 * Robolectric tests of the weekly planner screen, a table of day-by-hour cells backed by "li_",
 * "mu_" and "ap_" keys under the child's planner path. setUp clears that path, writes one Monday
 * 08:00 slot (activity 2, modes 1 and 3, one app) and opens the screen. Each test then taps cells,
 * drives the screen's dialogs and menu items, and checks the stored keys and the cell lists. Cells
 * are addressed by day index (0 for Monday) and hour, and stored keys use a two-digit hour.
 */
package com.pelrelio.parent.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.apps.ActivityAppsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlannerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tplanneractivity0000000000000001";
    private final String pl = "pl/" + child + "/";
    private ActivityController<PlannerActivity> screen;
    private PlannerActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // The parent is signed in with this child linked, using the calls tests' helper.
        com.pelrelio.parent.calls.CallsTestSession.signInAndLink(context, "planner@example.org", child);
        // Monday 08:00 as the database holds it: study, featured and games modes, one app
        FirebaseDatabase.getInstance().getReference().child(pl).setValue(null);
        Map<String, Object> data = new HashMap<>();
        data.put(pl + "li_0_08", "2");
        // One mode key holds both modes, joined by "_".
        data.put(pl + "mu_0_08", "1_3");
        data.put(pl + "ap_0_08", "com.game.one");
        // App records use the package name with dots replaced by "_", and the display name sits
        // under "na".
        data.put("ap/" + child + "/com_game_one/na", "Game One");
        FirebaseDatabase.getInstance().getReference().updateChildren(data);
        screen = Robolectric.buildActivity(PlannerActivity.class).setup();
        activity = screen.get();
        idle();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    private ListView cell(int day, int hour) {
        TableLayout table = activity.findViewById(R.id.tLayout);
        // row 0 holds the day names, column 0 the hour
        return (ListView) ((TableRow) table.getChildAt(hour + 1)).getChildAt(day + 1);
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same instant at (1, 1) make a tap that the cell's own touch
        // handling sees, unlike performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void click(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    @Test
    public void selectedHoursGetTheActivityModesAndAppsChosenInThePicker() {
        // The Monday 08:00 cell lists four entries: one activity, two modes and one app.
        assertEquals(4, cell(0, 8).getAdapter().getCount());
        // Wednesday and Thursday at 10:00 are selected together, so one pick from the picker fills
        // both.
        tap(cell(2, 10));
        tap(cell(3, 10));
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        Dialog picker = ShadowDialog.getLatestDialog();
        // In the picker, activity 7 and mode 3 are chosen, then app 0 on the third tab, before OK
        // saves.
        click((AdapterView<?>) picker.findViewById(R.id.listaAcc), 7);
        click((AdapterView<?>) picker.findViewById(R.id.listaOpc), 3);
        ((TabLayout) picker.findViewById(R.id.tabsPlannerDialog)).getTabAt(2).select();
        click((AdapterView<?>) picker.findViewById(R.id.listaAppsPlanner), 0);
        picker.findViewById(R.id.btnOk).performClick();
        idle();
        for (int day = 2; day <= 3; day++) {
            // Each selected cell gets its own keys with the chosen values, and shows three
            // entries: activity, mode and app.
            assertEquals("7", read(pl + "li_" + day + "_10"));
            assertEquals("3", read(pl + "mu_" + day + "_10"));
            assertEquals("com.game.one", read(pl + "ap_" + day + "_10"));
            assertEquals(3, cell(day, 10).getAdapter().getCount());
        }
    }

    @Test
    public void anEntryOfAnHourAndWholeHoursAreDeleted() {
        // a filled hour opens its entries; deleting the featured mode keeps the games mode
        tap(cell(0, 8));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOpen).performClick();
        idle();
        Dialog hour = ShadowDialog.getLatestDialog();
        assertTrue(hour instanceof ScheduleDialog);
        click((AdapterView<?>) hour.findViewById(R.id.listaHor), 1);
        // After confirming the delete, only mode 3 is left in the mode key, and the activity key
        // is untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals("3", read(pl + "mu_0_08"));
        assertEquals("2", read(pl + "li_0_08"));
        // The hour dialog is closed by hand, since the confirmation closed only itself.
        hour.dismiss();
        idle();

        // the selected hour is emptied
        tap(cell(0, 8));
        // This time the cell is only selected, and the delete menu item, once confirmed, empties
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSelect).performClick();
        shadowOf(activity).clickMenuItem(R.id.mnuDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        // A null at the whole path shows that every key of the hour went, the app included.
        assertNull(read(pl));
        assertEquals(0, cell(0, 8).getAdapter().getCount());
    }

    @Test
    public void thePlannerIsPausedForAWhileAndTurnedBackOn() {
        // A checked item asks to pause the planner. The dialog it opens offers durations, and row
        // 1 is picked.
        RoboMenuItem on = new RoboMenuItem(R.id.mnuActivate);
        on.setCheckable(true);
        on.setChecked(true);
        activity.onOptionsItemSelected(on);
        click((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.listaOpc), 1);
        String cf = "cf/" + child + "/";
        // A pause stores state 0 and a 14-character end value, shows the notification bar and
        // leaves the screen unlocked.
        assertEquals(0L, read(cf + "plannerforgeniorastate"));
        assertEquals(14, read(cf + "plannerforgenioraend").toString().length());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNotification).getVisibility());
        assertTrue(!PlannerActivity.isLocked(activity));

        // A new RoboMenuItem starts unchecked, so this selection turns the planner back on.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuActivate));
        idle();
        // Turning the planner back on empties the end value, hides the bar and locks the screen
        // again.
        assertEquals("", read(cf + "plannerforgenioraend"));
        assertEquals(View.GONE, activity.findViewById(R.id.layNotification).getVisibility());
        assertTrue(PlannerActivity.isLocked(activity));
    }
}
