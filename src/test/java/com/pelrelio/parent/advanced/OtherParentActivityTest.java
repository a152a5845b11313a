/*
 * Tests the screen where a child's admin parent manages the child's other parents. open links two
 * parents to one child, signs the first back in, loads the child's parents, and shows the list.
 * The tests click, long-press or use the menu, confirm with yes, and read back the "pa/<uid>" role
 * entries and the "le" flag under the child's settings. Because every uid is kept in a field,
 * rowOf can find a parent's row whatever order the list shows.
 */
package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.PopupMenu;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SessionStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class OtherParentActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String child;
    private String admin;
    private String other;
    private ActivityController<OtherParentActivity> screen;
    private OtherParentActivity activity;
    private ListView list;

    /**
     * the child's first parent (its admin) leaves it open to other parents, as an unset flag does,
     * a second parent links it, and the admin signs in again and opens the screen
     */
    private void open(String name) {
        // "tother" plus the test name, padded with zeros and cut to 32 characters, gives each test
        // its own child.
        child = ("tother" + name + "000000000000000000000000000").substring(0, 32);
        String mail = "other" + name + "@example.org";
        CallsTestSession.signInAndLink(context, mail, child);
        // The first parent to link the child becomes its admin. The second parent, linked with the
        // same mail prefixed by "2", is the other parent.
        admin = SessionStore.getUserId();
        CallsTestSession.signInAndLink(context, "2" + mail, child);
        other = SessionStore.getUserId();
        // Signs the admin back in, because the second link left the other parent signed in.
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        idle();
        // Loads the child's parents, with no callback, before the screen opens.
        ParentCloud.listParents(context, child, null);
        idle();
        screen = Robolectric.buildActivity(OtherParentActivity.class).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.listaParent);
    }

    private int rowOf(String uid) {
        // Matches each row's title against the uid and returns -1 when no row has it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((AdvancedOtherParentOptions) list.getAdapter().getItem(i)).getTitle().equals(uid))
                return i;
        return -1;
    }

    private void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
    }

    /** the screen is closed, so that its sync listeners hear no later test */
    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    @Test
    public void theAdminHandsTheRoleToAnotherParentAndTheScreenCloses() {
        open("hand");
        assertEquals(2, list.getAdapter().getCount());
        // A tap on another parent's row, once confirmed, makes that parent admin with 1 and sets
        // the old admin to 0. The screen then finishes, because this parent no longer holds the
        // role.
        shadowOf(list).performItemClick(rowOf(other));
        yes();
        assertEquals(1L, read(DatabasePaths.settingsPath(child) + "pa/" + other));
        assertEquals(0L, read(DatabasePaths.settingsPath(child) + "pa/" + admin));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAdminUnlinksAnotherParentWithALongPress() {
        open("unlink");
        int row = rowOf(other);
        // The long-click listener is called directly, with both position and id set to the row
        // index and no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        yes();
        assertNull(read(DatabasePaths.settingsPath(child) + "pa/" + other));
        // Only the admin's row is left after the unlink.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theOnlyAdminCannotLeaveTheRole() {
        open("leave");
        // With no other admin, tapping the admin's own row only shows the otheradminneed toast.
        shadowOf(list).performItemClick(rowOf(admin));
        idle();
        assertEquals(context.getString(R.string.otheradminneed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuClosesTheChildToOtherParents() {
        open("close");
        // A PopupMenu gives a real Menu that the activity can fill with its options, so mnuActivar
        // can be selected.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.mnuActivar));
        idle();
        // Closing the child to other parents stores "le" as false. A third parent then trying to
        // register with the child's code gets onCodeTaken.
        assertEquals(false, read(DatabasePaths.settingsPath(child) + "le"));
        final boolean[] taken = {false};
        ParentCloud.registerUser(context, "3other@example.org", "1234", child, new ParentCloud.RegisterCallback() {
            public void onRegistered() {}
            public void onCodeTaken() { taken[0] = true; }
            public void onInvalidInput() {}
            public void onQuotaReached() {}
            public void onCodeExpired() {}
            public void onUnknownError() {}
        });
        idle();
        assertTrue(taken[0]);
    }

    @Test
    public void aDisabledRowReusedForAParentLooksEnabled() {
        open("reuse");
        // The first row has mode 11 and the second mode 6. The second row is drawn into the first
        // one's view and must show neither the background nor the italic text.
        AdvancedOptionsAdapter adapter = new AdvancedOptionsAdapter(activity, new ArrayList<>(Arrays.asList(
                new AdvancedOtherParentOptions("u1", "Off", "", R.drawable.ic_text_fields_hijo_black_24dp, 11, 0),
                new AdvancedOtherParentOptions("u2", "Ana", "", R.drawable.ic_text_fields_hijo_black_24dp, 6, 0))));
        View reused = adapter.getView(1, adapter.getView(0, null, list), list);
        assertNull(reused.getBackground());
        assertFalse(((CheckedTextView) reused.findViewById(R.id.txtOpc2)).getTypeface().isItalic());
    }
}
