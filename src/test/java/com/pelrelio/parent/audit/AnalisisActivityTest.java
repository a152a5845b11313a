/*
 * Checks the analysis screen, which ranks the history written with visit into three pager tabs:
 * sites by total time, apps, and search queries with their counts. It reuses the sign-in, visit,
 * rows, idle and close helpers of ActivityInternetHistoryTest. Each test signs in, writes history,
 * builds the screen and idles before reading tabs 0, 1 and 2. The first test also checks that
 * IconCache still writes an icon file after the screen has closed. The second test checks the help
 * overlay and switching to another child from the toolbar.
 */
package com.pelrelio.parent.audit;

import static com.pelrelio.parent.audit.ActivityInternetHistoryTest.idle;
import static com.pelrelio.parent.audit.ActivityInternetHistoryTest.rows;
import static com.pelrelio.parent.audit.ActivityInternetHistoryTest.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.sync.IconCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AnalisisActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tanalisisactivity000000000000001";

    @Test
    public void sitesAppsAndSearchesAreRankedFromTheHistory() throws Exception {
        ActivityInternetHistoryTest.signInAndLink(context, "analysis@example.org", child);
        visit(child, "a", 0, "https://www.example.org/a", "", "20240101100000", "20240101100100", 60);
        visit(child, "b", 0, "https://news.example.com/", "", "20240101100200", "20240101100400", 120);
        visit(child, "c", 0, "http://example.org/b", "", "20240101100500", "20240101100800", 180);
        // The three search hosts have 10 s each and follow in the order they were written. Their q
        // values, with + read as a space, become queries: "Cat videos" and "cat videos" count as
        // one, giving "cat videos (2)".
        visit(child, "d", 0, "https://www.google.com/search?q=Cat+videos", "", "20240101101000", "20240101101010", 10);
        visit(child, "e", 0, "https://duckduckgo.com/?q=cat+videos", "", "20240101101100", "20240101101110", 10);
        visit(child, "f", 0, "https://www.bing.com/search?q=maths", "", "20240101101200", "20240101101210", 10);
        // A package name in url sends the entry to the apps tab, not to sites.
        visit(child, "g", 0, "com.game.one", "", "20240101110000", "20240101113000", 1800);
        // This blocked entry shows up in none of the three tabs checked below.
        visit(child, "h", 1, "", "casino", "20240101120000", "20240101120000", 0);
        // the child's app list, which no other screen has read in this process
        FirebaseDatabase.getInstance().getReference().child("ap/" + child + "/com_game_one/na").setValue("Game One");
        ActivityController<AnalisisActivity> screen = Robolectric.buildActivity(AnalisisActivity.class).setup();
        idle();
        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        assertEquals("example.org;news.example.com;google.com;duckduckgo.com;bing.com;", rows(pager, 0));
        ListView sites = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.listaLlamadas);
        TextView time = sites.getAdapter().getView(0, null, sites).findViewById(R.id.txtDuracion);
        assertEquals("4 min 0 s", time.getText().toString());
        assertEquals("Game One;", rows(pager, 1));
        assertEquals("cat videos (2);maths (1);", rows(pager, 2));

        // new history reaches every tab
        visit(child, "i", 0, "com.chat.two", "", "20240101130000", "20240101140000", 3600);
        assertEquals("com.chat.two;Game One;", rows(pager, 1));
        ActivityInternetHistoryTest.close(screen);

        // an icon asked for after Analysis has closed is still made
        String app = "com.chat.two";
        // Gives the package an icon in the shadow package manager, so loadIcon has something to
        // draw.
        shadowOf(context.getPackageManager()).setApplicationIcon(app, new ColorDrawable(Color.BLUE));
        IconCache.loadIcon(context, app);
        // Polls every 50 ms for up to 100 tries, about 5 s, because the file may appear only after
        // loadIcon has returned.
        for (int i = 0; i < 100 && !new File(IconCache.iconPath(app)).exists(); i++)
            Thread.sleep(50);
        assertTrue(new File(IconCache.iconPath(app)).exists());
    }

    @Test
    public void helpAndAnotherChildFromTheToolbar() {
        String other = "tanalisisactivity000000000000003";
        // The first child, which is selected, has no history; only the other child gets a visit.
        // So tab 0 starts empty and fills only after the switch.
        ActivityInternetHistoryTest.signInAndLink(context, "analysis2@example.org", "tanalisisactivity000000000000002", other);
        visit(other, "a", 0, "https://other.example.net/", "", "20240101100000", "20240101100100", 60);
        ActivityController<AnalisisActivity> screen = Robolectric.buildActivity(AnalisisActivity.class).setup();
        idle();
        screen.get().findViewById(R.id.bar_top_title).performClick();
        idle();
        ViewGroup root = (ViewGroup) screen.get().getWindow().getDecorView().getRootView();
        // The help overlay is added as the last child of the decor view's root.
        View last = root.getChildAt(root.getChildCount() - 1);
        assertTrue(last instanceof HelpOverlay);
        assertEquals("Analysis", ((TextView) last.findViewById(R.id.overtoolTextTitle)).getText().toString());

        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        assertEquals("", rows(pager, 0));
        // The info view opens the device dialog; row 1 is the second linked child.
        screen.get().findViewById(R.id.bar_top_infoview).performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.listaDisp);
        devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
        idle();
        // The pager is looked up from the activity again after the switch instead of reusing the
        // earlier reference.
        pager = screen.get().findViewById(R.id.viewpager);
        assertEquals("other.example.net;", rows(pager, 0));
        ActivityInternetHistoryTest.close(screen);
    }
}
