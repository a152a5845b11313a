/*
 * Tests the apps screen against an app list stored for the child the way the child's device writes
 * it: each app has a name (na), a restriction (rs), a mode (md) and a visible flag (vi). Tabs are
 * pages of a ViewPager, and grid gets a tab's GridView from the fragment the pager builds for that
 * position. Clicking a tab or an icon, or picking a mode from the menu dialog, writes the new
 * value back under ap/<child>, which the test reads after draining the main looper.
 */
package com.pelrelio.parent.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.sync.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The child id is 32 characters long, the same length the other tests use.
     */
    private final String child = "tactivityapps00000000000000000001";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        CallsTestSession.signInAndLink(context, "apps@example.org", child);
        // the list as the child's device stores it
        Map<String, Object> apps = new HashMap<>();
        String path = "ap/" + child + "/";
        apps.put(path + "com_game_one/na", "Game One");
        apps.put(path + "com_game_one/rs", "1");
        apps.put(path + "com_game_one/md", "4");
        apps.put(path + "com_game_one/vi", true);
        apps.put(path + "org_book_reader/na", "Book Reader");
        apps.put(path + "org_book_reader/rs", "0");
        apps.put(path + "org_book_reader/md", "5");
        apps.put(path + "org_book_reader/vi", true);
        // Writes every field in a single updateChildren call, so the screen finds the full list
        // when it opens.
        FirebaseDatabase.getInstance().getReference().updateChildren(apps);
    }

    private GridView grid(ActivityApps activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // instantiateItem returns the fragment the pager holds for that tab, and its view holds
        // the tab's grid.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        return page.getView().findViewById(R.id.lista);
    }

    private String names(GridView grid) {
        // Joins app names with a ";" after each one, for example "Book Reader;Game One;". An empty
        // grid gives "".
        String s = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            s += ((AppItem) grid.getAdapter().getItem(i)).getName() + ";";
        return s;
    }

    private Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    @Test
    public void appsShowByCategoryAndTheirRestrictionAndModeAreSavedForTheChild() {
        ActivityController<ActivityApps> screen = Robolectric.buildActivity(ActivityApps.class).setup();
        ActivityApps activity = screen.get();
        idle();
        // Tab 0 lists both apps. Every other tab is matched by mode: the app with md "4" shows on
        // tab 4 and the one with md "5" on tab 5.
        assertEquals("Book Reader;Game One;", names(grid(activity, 0)));

        // tabs by button and by swipe
        activity.findViewById(R.id.btnJugar).performClick();
        idle();
        assertEquals("Games", ((TextView) activity.findViewById(R.id.tituloTab)).getText().toString());
        assertEquals("Game One;", names(grid(activity, 4)));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(5);
        idle();
        assertEquals("E-books", ((TextView) activity.findViewById(R.id.tituloTab)).getText().toString());
        assertEquals("Book Reader;", names(grid(activity, 5)));

        // the icon of a blocked app moves it on (0 blocked -> 2 by schedule) on the child's node
        GridView ebooks = grid(activity, 5);
        View row = ebooks.getAdapter().getView(0, null, ebooks);
        row.findViewById(R.id.imgLogo).performClick();
        idle();
        assertEquals("2", read("ap/" + child + "/org_book_reader/rs"));

        // select Game One on the games tab and move it to the ebook mode
        activity.findViewById(R.id.btnJugar).performClick();
        idle();
        GridView games = grid(activity, 4);
        // Selects Game One before the add action, so the mode change from the picker applies to
        // it.
        games.performItemClick(games.getAdapter().getView(0, null, games), 0, 0);
        shadowOf(activity).clickMenuItem(R.id.mnuAgregar);
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView modes = picker.findViewById(R.id.listaOpc);
        // featured, study, ebook...: the games tab's own mode is left out
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
        idle();
        // Picking position 2 sets the mode to "5", so Game One leaves the games tab and joins Book
        // Reader on the e-books tab.
        assertEquals("5", read("ap/" + child + "/com_game_one/md"));
        assertEquals("", names(grid(activity, 4)));
        activity.findViewById(R.id.btnEbook).performClick();
        idle();
        assertEquals("Book Reader;Game One;", names(grid(activity, 5)));
        screen.destroy();
    }

    @Test
    public void theTitleShowsTheHelpAndTheChildNameTheDeviceChoice() {
        String other = "tactivityapps00000000000000000002";
        // Links a second child to the same account, with one app of its own, and then selects the
        // first child so the switch below is visible.
        CallsTestSession.signInAndLink(context, "apps@example.org", other);
        FirebaseDatabase.getInstance().getReference().child("ap/" + other + "/net_chat_app/na").setValue("Chat App");
        new DeviceManager(context).selectDevice(child);
        ActivityController<ActivityApps> screen = Robolectric.buildActivity(ActivityApps.class).setup();
        ActivityApps activity = screen.get();
        idle();
        activity.findViewById(R.id.bar_top_title).performClick();
        idle();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        View last = root.getChildAt(root.getChildCount() - 1);
        assertTrue(last instanceof HelpOverlay);
        // The overlay's title is "Child", which shows the help is about the name shown in the
        // title bar.
        assertEquals("Child", ((TextView) last.findViewById(R.id.overtoolTextTitle)).getText().toString());

        activity.findViewById(R.id.bar_top_infoview).performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.listaDisp);
        // Picks the second device in the dialog. After the activity is recreated, the selection is
        // the second child and tab 0 shows only its app.
        devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
        screen.recreate();
        idle();
        assertEquals(other, DeviceManager.SELECTED);
        assertEquals("Chat App;", names(grid(screen.get(), 0)));
        screen.destroy();
    }
}
