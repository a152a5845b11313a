/*
 * Checks the call-history screen against calls written under ch/<child>/<id> in the Firebase
 * database. Only calls from the last seven days are listed, newest first. When the contacts
 * provider knows no name for a number, the name uploaded with the call is used. The rows' context
 * menu adds a number to a list or starts a phone call. The contacts authority is served by
 * NoContacts, so every contact lookup returns no rows. Menu choices are delivered through choose,
 * which builds the menu item and its row info by hand.
 */
package com.pelrelio.parent.calls;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrelio.ontab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityCallHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tcallhistory000000000000000000001";

    /** one call as the child's device stores it */
    private void storeCall(Map<String, Object> data, String id, String number, long daysAgo, String time, int type) {
        // Only fills data; nothing reaches the database until CallsTestSession.store.
        String path = "ch/" + child + "/" + id + "/";
        // Every call starts with an empty name; the test overwrites the key for c2 afterwards.
        data.put(path + "name", "");
        data.put(path + "number", number);
        // The date is now minus daysAgo whole days, formatted dd-MM-yyyy in the default time zone.
        // For example, daysAgo 10 is 10 × 86400000 = 864000000 ms back.
        data.put(path + "date", new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        data.put(path + "time", time);
        data.put(path + "callType", type);
        data.put(path + "duration", "65");
    }

    /** a contacts app that holds none of the numbers */
    public static class NoContacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns a cursor with the requested columns and no rows, so any query finds nothing.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** a context-menu choice on a row of the shown tab, as the activity hands it to its fragments */
    private void choose(ActivityCallHistory activity, int itemId, final int row) {
        MenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position and id are both set to row and the target view is null; the handling
                // fragment reads the row from this info.
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        };
        // FEATURE_CONTEXT_MENU makes the activity treat the item as a context-menu choice and pass
        // it on to its fragments.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        idle();
    }

    @Test
    public void theChildsRecentCallsAreListedNewestFirstAndRowsCallOrFillTheLists() {
        CallsTestSession.signInAndLink(context, "callhistory@example.org", child);
        Map<String, Object> data = new HashMap<>();
        // c2 is today at 10:30, c1 is yesterday and c3 is ten days ago, so the expected order is
        // c2 then c1.
        storeCall(data, "c1", "555111", 1, "09:00:00", 2);
        storeCall(data, "c2", "555222", 0, "10:30:00", 3);
        storeCall(data, "c3", "555333", 10, "08:00:00", 1);
        data.put("ch/" + child + "/c2/name", "Grandma");
        // The provider is registered before the screen is built, so the screen's contact queries
        // reach it.
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        CallsTestSession.store(data);

        ActivityController<ActivityCallHistory> screen = Robolectric.buildActivity(ActivityCallHistory.class).setup();
        ActivityCallHistory activity = screen.get();
        idle();
        // If no PlainCallListFragment is attached, list stays null and the assertion below throws.
        ListView list = null;
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page instanceof PlainCallListFragment)
                list = page.getView().findViewById(R.id.listaLlamadas);
        // the call of ten days ago is past the seven days kept
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("555222", ((DataCall) list.getAdapter().getItem(0)).getNumero());
        // the name the child's phone uploaded, as no contact holds the number
        assertEquals("Grandma", ((DataCall) list.getAdapter().getItem(0)).getNombre());

        // Row 1 is 555111, the call from yesterday. This menu item writes true under co/<child>/lo
        // only, and ci stays empty.
        choose(activity, R.id.mnuAddToBlackListSal, 1);
        assertEquals(true, read("co/" + child + "/lo/555111"));
        assertNull(read("ci/" + child + "/lo/555111"));

        // The permission is granted before the call item is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        choose(activity, R.id.mnuLlamar, 0);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Row 0 is the newest call, and its number is sent as a tel: URI.
        assertEquals("tel:555222", call.getDataString());
        screen.pause().stop().destroy();
    }
}
