/*
 * Robolectric tests of the mode-of-use screen, which shows a child's modes as tiles and writes
 * each tap back to the child's settings in the shared database. Before each test a parent is
 * signed in with two fresh children linked, and each child gets its own modes written: the camera
 * is off for the selected child and on for the other. Each test then opens the screen, taps tiles
 * and checks both the stored values and what the tiles show. The public static helpers need no
 * test instance. The database singleton, the selected device and the list of shown dialogs stay
 * shared between tests, so reads and dialog lookups are scoped to this test's child and screen.
 */
package com.pelrelio.parent.modeofuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.PolicySync;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModeOfUseActivityTest {
    /**
     * The eight per-mode keys that store sets. The "all modes" key, modotodo, is kept apart
     * because the tests check it on its own.
     */
    private static final String[] MODES = {"modorecentylyinstalled", "modonoche", "modonav", "modojuego",
            "modoebook", "modomultim", "modocam", "modosocial"};
    private final Context context = RuntimeEnvironment.getApplication();
    // children new to each test: the syncers' listeners outlive a test
    private final String child = String.format("tmodeofuse%022d", System.nanoTime());
    /**
     * A second nanoTime read gives the other child an id of its own, in the same padded form.
     */
    private final String other = String.format("tmodeofuse%022d", System.nanoTime());
    /**
     * The prefix of the selected child's settings paths, used by every read in the asserts.
     */
    private final String cf = "cf/" + child + "/";
    private ActivityController<ModeOfUseActivity> screen;

    /** the parent signed in with the children linked and the first one selected */
    public static void signInAndLink(Context context, String mail, String... children) {
        // Every outcome is ignored: the tests judge registration only by what later reads and
        // screens show.
        ParentCloud.RegisterCallback done = new ParentCloud.RegisterCallback() {
            public void onRegistered() {}
            public void onCodeTaken() {}
            public void onInvalidInput() {}
            public void onQuotaReached() {}
            public void onCodeExpired() {}
            public void onUnknownError() {}
        };
        // The parent is registered with the first child's code and the PIN "1234". An empty
        // children array fails here with an index error.
        ParentCloud.registerUser(context, mail, "1234", children[0], done);
        idle();
        // The session key is built from the same mail and PIN that registerUser was given.
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        idle();
        new SyncManager(context);
        // Each child is registered in turn, and the looper is idled after each one so its writes
        // land before the next starts.
        for (String child : children) {
            ParentCloud.registerDevice(context, child, done);
            idle();
        }
        // The first child becomes the selected device, which is the one the screens read and
        // write.
        new DeviceManager(context).selectDevice(children[0]);
        idle();
    }

    public static void idle() {
        // Runs every task already due on the paused main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** goes off line (false) or back on line, as the system reports it */
    public static void network(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is always reported as an available Wi-Fi network; only its connected flag
        // follows online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                true, online));
        // The listeners are told straight away, and the one-second idle then lets any reaction
        // that was posted with a delay run.
        NetworkMonitor.notifyListeners(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** the newest dialog the screen shows: screens of earlier tests may still show theirs */
    public static Dialog dialog(Activity screen) {
        // The list is walked from its end, so the newest dialog of this screen wins. A dialog's
        // context wraps the activity, which is why its base context is compared. The method
        // returns null when the screen shows no dialog.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (((ContextWrapper) shown.get(i).getContext()).getBaseContext() == screen)
                return shown.get(i);
        return null;
    }

    public static void click(AdapterView<?> grid, int position) {
        // A fresh row view is built for the position and passed as both position and id. The idle
        // afterwards lets work queued by the click listener finish.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /** the modes as the child's settings hold them: "all" off, the camera as given, the others on */
    private void store(String child, int camera) {
        // For example, store(child, 0) leaves seven modes at 1, the camera at 0 and "all" at 0.
        // Writing null under "pl/" removes the child's planner entries, so no hour is locked by
        // the planner.
        Map<String, Object> data = new HashMap<>();
        data.put("pl/" + child, null);
        for (String mode : MODES)
            data.put("cf/" + child + "/" + mode, 1);
        data.put("cf/" + child + "/modocam", camera);
        data.put("cf/" + child + "/modotodo", 0);
        // All keys go in one updateChildren call, so listeners see the modes together rather than
        // one key at a time.
        FirebaseDatabase.getInstance().getReference().updateChildren(data);
    }

    private ModeOfUseActivity open() {
        // setup runs create, start and resume, and the idle lets the database listeners fill the
        // grids. tearDown depends on screen being set here.
        screen = Robolectric.buildActivity(ModeOfUseActivity.class).setup();
        idle();
        return screen.get();
    }

    @Before
    public void setUp() {
        signInAndLink(context, "modes@example.org", child, other);
        store(child, 0);
        store(other, 1);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    private Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    private Elementos tile(int grid, int position) {
        return (Elementos) ((GridView) screen.get().findViewById(grid)).getAdapter().getItem(position);
    }

    private void tap(int grid, int position) {
        click((GridView) screen.get().findViewById(grid), position);
    }

    @Test
    public void modesAreSwitchedOneByOneOrAllAtOnceForTheChild() {
        open();
        // An off tile reports 9 and an on tile reports 10. So this reads as camera off and the
        // second mode on, while "all" shows its off label.
        assertEquals(9, tile(R.id.listaOpc, 6).getCount());
        assertEquals(10, tile(R.id.listaOpc, 1).getCount());
        assertEquals("All modes off", tile(R.id.listaMain, 0).getLabel());

        // the camera was the last mode off: with it every mode is on
        tap(R.id.listaOpc, 6);
        // Numbers come back as Long, hence 1L even though store wrote ints. Turning on the last
        // mode that was off also sets "all".
        assertEquals(1L, read(cf + "modocam"));
        assertEquals(1L, read(cf + "modotodo"));
        assertEquals(10, tile(R.id.listaOpc, 6).getCount());
        assertEquals("All modes", tile(R.id.listaMain, 0).getLabel());

        // the "all" tile switches every mode off
        tap(R.id.listaMain, 0);
        // The "all" tile writes 0 to every mode, the camera included, and to "all" itself.
        for (String mode : MODES)
            assertEquals(0L, read(cf + mode));
        assertEquals(0L, read(cf + "modotodo"));
        assertEquals(9, tile(R.id.listaOpc, 1).getCount());

        // one mode off clears "all" too
        tap(R.id.listaMain, 0);
        assertEquals(1L, read(cf + "modotodo"));
        tap(R.id.listaOpc, 3);
        assertEquals(0L, read(cf + "modojuego"));
        assertEquals(0L, read(cf + "modotodo"));
    }

    @Test
    public void whileThePlannerSetsTheModesOfThisHourTheyCannotBeChanged() {
        Map<String, Object> data = new HashMap<>();
        // A planner slot for the current day and hour makes the planner govern the modes now, so
        // the screen opens locked.
        data.put("pl/" + child + "/" + PolicySync.muKey(ModeOfUseActivity.getDayOfWeekIndex(),
                ModeOfUseActivity.getHourOfDay()), "1_3");
        FirebaseDatabase.getInstance().getReference().updateChildren(data);
        ModeOfUseActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNotification).getVisibility());
        assertEquals("The planner is active at this hour",
                ((TextView) activity.findViewById(R.id.leftNotification)).getText().toString());
        // The camera tile is disabled, so the two taps below leave the stored 0 values as store
        // wrote them.
        assertFalse(tile(R.id.listaOpc, 6).isEnabled());
        tap(R.id.listaOpc, 6);
        tap(R.id.listaMain, 0);
        assertEquals(0L, read(cf + "modocam"));
        assertEquals(0L, read(cf + "modotodo"));
    }

    @Test
    public void helpOtherChildAndConnectionStateFromTheToolbar() {
        ModeOfUseActivity activity = open();
        assertEquals(9, tile(R.id.listaOpc, 6).getCount());

        // Tapping the title adds the help overlay as the last child of the decor view.
        activity.findViewById(R.id.bar_top_title).performClick();
        idle();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof HelpOverlay);

        // the other child's modes are shown once it is picked
        activity.findViewById(R.id.bar_top_infoview).performClick();
        idle();
        AdapterView<?> devices = dialog(activity).findViewById(R.id.listaDisp);
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (((PhoneData) devices.getAdapter().getItem(i)).getSnumber().equals(other))
                click(devices, i);
        // The selection lands in the static DeviceManager.SELECTED, and the grid reloads from the
        // other child's data, where the camera is on (10).
        assertEquals(other, DeviceManager.SELECTED);
        assertEquals(10, tile(R.id.listaOpc, 6).getCount());

        // Going offline shows a waiting dialog carrying a message view. Coming back online must
        // hide that same dialog.
        network(context, false);
        Dialog wait = dialog(screen.get());
        assertTrue(wait.isShowing() && wait.findViewById(R.id.txtMsg) != null);
        network(context, true);
        assertFalse(wait.isShowing());
    }
}
