/*
 * Drives the internet-history screen through Robolectric against the Firebase database, and
 * provides the helpers that other screen tests import. signInAndLink must run before any screen is
 * built: it registers the parent, starts the session, links each child and selects the first one.
 * visit then writes one history entry under bh/<child>/<id> and idles, so that listeners on the
 * main looper have run before rows reads a tab. rows collects the URL line of every row in a tab.
 * close tears down the screen and ends the session, so the next test starts signed out.
 */
package com.pelrelio.parent.audit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityInternetHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * No other test in the document uses this child id, so the entries written here show only in
     * this test's lists.
     */
    private final String child = "tinternethistory0000000000000001";

    /** signed in, the children linked, the first one selected */
    public static void signInAndLink(Context context, String mail, String... children) {
        // Every outcome is ignored; the idle calls that follow are what let each step finish
        // before the next one starts.
        ParentCloud.RegisterCallback done = new ParentCloud.RegisterCallback() {
            public void onRegistered() {}
            public void onCodeTaken() {}
            public void onInvalidInput() {}
            public void onQuotaReached() {}
            public void onCodeExpired() {}
            public void onUnknownError() {}
        };
        // children[0] is read here first, so an empty children array fails at this line. The same
        // mail and "1234" go to DurationOptions.build below.
        ParentCloud.registerUser(context, mail, "1234", children[0], done);
        idle();
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        idle();
        // The instance is not kept; only the work done by its constructor is needed.
        new SyncManager(context);
        for (String child : children)
            ParentCloud.registerDevice(context, child, done);
        idle();
        new DeviceManager(context).selectDevice(children[0]);
    }

    /** the screen goes as the user leaves it, and the session ends with the test */
    public static void close(ActivityController<?> screen) {
        // The screen goes through the normal lifecycle order before the session is deactivated,
        // and idle then runs whatever that posts.
        screen.pause().stop().destroy();
        SessionStore.deactivate();
        idle();
    }

    public static void idle() {
        // Runs every task queued on the main looper, including the database callbacks that refresh
        // lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** one entry of the history as the child's device stores it */
    public static void visit(String child, String id, int tipoFiltro, String url, String valbloq, String start, String end, int seconds) {
        // Each key is a full slash path, so updateChildren sets these fields one by one and leaves
        // this child's other entries in place.
        String path = "bh/" + child + "/" + id + "/";
        Map<String, Object> entry = new HashMap<>();
        entry.put(path + "tipoFiltro", tipoFiltro);
        entry.put(path + "url", url);
        entry.put(path + "valbloq", valbloq);
        entry.put(path + "fechaInicio", start);
        entry.put(path + "fechaFin", end);
        // ip, imgLogo and accion hold the same values for every entry this helper writes.
        entry.put(path + "ip", "");
        entry.put(path + "duracion", seconds);
        entry.put(path + "imgLogo", 0);
        entry.put(path + "accion", 2);
        FirebaseDatabase.getInstance().getReference().updateChildren(entry);
        idle();
    }

    /** the first line of every row of a tab */
    static String rows(ViewPager pager, int tab) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        ListView list = page.getView().findViewById(R.id.listaLlamadas);
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with getView(i, null, list), so the text comes from the
            // adapter's current data rather than from views already on screen.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.txtUrl);
            // Each row text gets a trailing ";", so an empty list gives "" and two rows give
            // "x;y;".
            s += row.getText() + ";";
        }
        return s;
    }

    @Test
    public void allVisitsAndTheBlockedOnesShowNewestFirstAndFollowNewHistory() {
        signInAndLink(context, "history@example.org", child);
        // Its 90 seconds are shown as "1 min 30 s", which is checked on row 1 of the first tab.
        visit(child, "a", 0, "https://www.example.org/news", "", "20240101100000", "20240101100130", 90);
        visit(child, "b", 1, "", "casino", "20240101110000", "20240101110000", 0);
        // a blocked entry that came with no times
        visit(child, "d", 1, "", "poker", "", "", 0);
        ActivityController<ActivityInternetHistory> screen = Robolectric.buildActivity(ActivityInternetHistory.class).setup();
        idle();
        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        // The casino entry starts an hour after the news visit, so it comes first; poker has empty
        // start and end stamps and ends up last.
        assertEquals("casino;https://www.example.org/news;poker;", rows(pager, 0));
        ListView all = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.listaLlamadas);
        // Row 1 is the news visit, the one with 90 s.
        TextView duration = all.getAdapter().getView(1, null, all).findViewById(R.id.txtDuracion);
        assertEquals("1 min 30 s", duration.getText().toString());

        // a page the device visits while the screen is open
        visit(child, "c", 0, "https://school.example.org/", "", "20240101120000", "20240101120005", 5);
        // The new entry reaches the top of the list while the screen stays open, with no rebuild.
        assertEquals("https://school.example.org/;casino;https://www.example.org/news;poker;", rows(pager, 0));
        pager.setCurrentItem(1);
        idle();
        // Tab 1 keeps only the entries written with tipoFiltro 1, in the same order as tab 0.
        assertEquals("casino;poker;", rows(pager, 1));
        close(screen);
    }
}
