/*
 * Tests ListentomeActivity for a linked child. A tile in listaOpc, with a time chosen in a dialog,
 * writes an activity code and a start and end time under cf/<child>/; tapping it again stops it,
 * and the listaAcc power-off tile asks for confirmation. Tests also cover a planner entry for the
 * current hour that blocks the tiles, a back press before the menu exists, help in the toolbar and
 * the dialog shown while offline. Every test must set screen, because tearDown destroys it.
 */
package com.pelrelio.parent.listentome;

import static com.pelrelio.parent.modeofuse.ModeOfUseActivityTest.click;
import static com.pelrelio.parent.modeofuse.ModeOfUseActivityTest.dialog;
import static com.pelrelio.parent.modeofuse.ModeOfUseActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.modeofuse.ModeOfUseActivityTest;
import com.pelrelio.sync.PolicySync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ListentomeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // a child new to each test: the syncers' listeners outlive a test
    private final String child = String.format("tlistentome%021d", System.nanoTime());
    private final String cf = "cf/" + child + "/";
    private ActivityController<ListentomeActivity> screen;
    private ListentomeActivity activity;

    @Before
    public void setUp() {
        // The planner node and the three stored fields are cleared in one update, so no earlier
        // value decides what a test sees.
        ModeOfUseActivityTest.signInAndLink(context, "listen@example.org", child);
        Map<String, Object> data = new HashMap<>();
        data.put("pl/" + child, null);
        data.put(cf + "escuchainicio", null);
        data.put(cf + "escuchafin", null);
        data.put(cf + "escuchaval", null);
        FirebaseDatabase.getInstance().getReference().updateChildren(data);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    private void open() {
        // setup() runs the full start of the screen, and idle() lets its first data load arrive
        // before activity is read.
        screen = Robolectric.buildActivity(ListentomeActivity.class).setup();
        idle();
        activity = screen.get();
    }

    private GridView grid(int id) {
        return activity.findViewById(id);
    }

    private int count(int grid, int position) {
        // An Elementos count of 10 marks the running tile and 9 an idle one.
        return ((Elementos) grid(grid).getAdapter().getItem(position)).getCount();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** the saved activity and the length of its range in seconds */
    private String range() throws Exception {
        // escuchainicio and escuchafin are stored in UTC as yyyyMMddHHmmss.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        long start = utc.parse((String) db.read(cf + "escuchainicio")).getTime();
        // Returns escuchaval followed by the range in seconds, so "4 600" means code 4 for ten
        // minutes.
        return db.read(cf + "escuchaval") + " " + (utc.parse((String) db.read(cf + "escuchafin")).getTime() - start) / 1000;
    }

    @Test
    public void anActivityIsAskedForTheChosenTimeCountedDownAndStopped() throws Exception {
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.layNotification).getVisibility());
        // "time to sleep", then 10 min
        click(grid(R.id.listaOpc), 1);
        click((AdapterView<?>) dialog(activity).findViewById(R.id.listaOpc), 0);
        // Row 1 stores code 4, and 10 min gives 600 s.
        assertEquals("4 600", range());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNotification).getVisibility());
        assertEquals("Time left", text(R.id.leftNotification));
        // The countdown may already have passed a few seconds below 10:00.
        assertTrue(text(R.id.rightNotification).matches("10:00|09:5\\d"));
        assertEquals(10, count(R.id.listaOpc, 1));

        // tapped again it stops: no activity, for the default time
        click(grid(R.id.listaOpc), 1);
        // Stopping stores code 0 over the default 1800 s range.
        assertEquals("0 1800", range());
        assertEquals(View.GONE, activity.findViewById(R.id.layNotification).getVisibility());
        assertEquals(9, count(R.id.listaOpc, 1));

        // a running range ends with its countdown
        click(grid(R.id.listaOpc), 0);
        click((AdapterView<?>) dialog(activity).findViewById(R.id.listaOpc), 0);
        // Row 0 stores code 3.
        assertEquals("3 600", range());
        // the meal tile stores its own flag
        assertEquals(1, context.getSharedPreferences("interface", 0).getInt("acenar", 0));
        // Eleven minutes outlast the 600 s range, so the notification hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(View.GONE, activity.findViewById(R.id.layNotification).getVisibility());
    }

    @Test
    public void powerOffIsSentOnYesAndNoLeavesWhatRuns() throws Exception {
        open();
        click(grid(R.id.listaAcc), 0);
        Dialog confirm = dialog(activity);
        assertEquals("Are you sure?", ((TextView) confirm.findViewById(R.id.txtMsg)).getText().toString());
        confirm.findViewById(R.id.btnOk).performClick();
        idle();
        // Power off stores code 11 for 60 s, with no time dialog in between.
        assertEquals("11 60", range());
        assertEquals(10, count(R.id.listaAcc, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNotification).getVisibility());

        // "let's talk" for 10 min, then power off and No: the talk goes on
        click(grid(R.id.listaOpc), 6);
        click((AdapterView<?>) dialog(activity).findViewById(R.id.listaOpc), 0);
        // Row 6 stores code 9.
        assertEquals("9 600", range());
        click(grid(R.id.listaAcc), 0);
        dialog(activity).findViewById(R.id.btnCancel).performClick();
        idle();
        // Cancel leaves the running range untouched.
        assertEquals("9 600", range());
        assertEquals(10, count(R.id.listaOpc, 6));
        assertEquals(9, count(R.id.listaAcc, 0));
    }

    @Test
    public void anActivityPlannedForThisHourLocksTheTiles() {
        Map<String, Object> data = new HashMap<>();
        // The planner key for the current weekday and hour, set to "2", marks this hour as
        // planned.
        data.put("pl/" + child + "/" + PolicySync.liKey(ListentomeActivity.getDayOfWeekIndex(),
                ListentomeActivity.getCurrentHour()), "2");
        FirebaseDatabase.getInstance().getReference().updateChildren(data);
        open();
        assertEquals("The planner is active at this hour", text(R.id.leftNotification));
        click(grid(R.id.listaOpc), 1);
        // The tap is refused: no code is written.
        assertEquals(null, FirebaseDatabase.getInstance().read(cf + "escuchaval"));
    }

    @Test
    public void backBeforeTheMenuIsBuiltClosesTheScreen() {
        // Unlike setup(), postCreate and visible are not run, so the menu is not built yet and
        // getSaveItem stays null.
        screen = Robolectric.buildActivity(ListentomeActivity.class).create().start().resume();
        activity = screen.get();
        assertEquals(null, activity.getSaveItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theToolbarShowsHelpAndTheConnectionState() {
        open();
        activity.findViewById(R.id.bar_top_title).performClick();
        idle();
        // The overlay is added last, on top of the root view.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof HelpOverlay);

        // Going offline shows a waiting dialog with a message, and going online again dismisses
        // that same dialog.
        ModeOfUseActivityTest.network(context, false);
        Dialog wait = dialog(activity);
        assertTrue(wait.isShowing() && wait.findViewById(R.id.txtMsg) != null);
        ModeOfUseActivityTest.network(context, true);
        assertFalse(wait.isShowing());
    }
}
