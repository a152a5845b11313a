/*
 * Drives the parent's own advanced settings: the PIN change, the parent's name, and an unlink wait
 * that must not outlive the screen. Unlike the child screen, open does not refresh, because the
 * first two tests only need the list rows. Every answer goes through type, which fills the latest
 * dialog's text field, presses OK and idles. Results are read from the stored settings, the sync
 * store, toasts and the main looper's queue.
 */
package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.sync.DatabasePaths;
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

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvancedParentActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<AdvancedParentActivity> screen;
    private AdvancedParentActivity activity;
    private ListView list;

    private void open(String mail, String child) {
        CallsTestSession.signInAndLink(context, mail, child);
        AppSettings.getInstance(context).setPin("1234");
        screen = Robolectric.buildActivity(AdvancedParentActivity.class).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.listaAjusAvan);
    }

    private void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nuevoRegistro)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    /** the screen is closed, so that its sync listeners hear no later test */
    @After
    public void close() {
        // The wait test destroys the screen itself, so this skips a second teardown of an activity
        // that is already destroyed.
        if (!activity.isDestroyed())
            screen.pause().stop().destroy();
    }

    @Test
    public void theNewPinMustBeTypedTwiceAlikeAndThenSignsOut() {
        String mail = "advpin@example.org";
        open(mail, "tadvpin0000000000000000000000001");
        shadowOf(list).performItemClick(0);
        idle();
        // The current PIN comes first, then the new one twice. "5678" followed by "5679" does not
        // match, so a pinerror toast shows and the PIN stays "1234".
        type("1234");
        type("5678");
        type("5679");
        assertEquals(context.getString(R.string.pinerror), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", AppSettings.getInstance(context).getPin());

        shadowOf(list).performItemClick(0);
        idle();
        type("1234");
        type("5678");
        type("5678");
        // A matching pair saves "5678" and ends the session, so the parent must sign in again.
        assertEquals("5678", AppSettings.getInstance(context).getPin());
        assertFalse(SessionStore.isActive());
        // the account now opens with the new PIN only
        SessionStore.start(context, mail, DurationOptions.build(mail, "5678"));
        idle();
        assertTrue(SessionStore.isActive());
    }

    @Test
    public void theParentsNameIsSavedForTheAccount() {
        open("advname@example.org", "tadvname000000000000000000000001");
        shadowOf(list).performItemClick(1);
        idle();
        // a blank name is not sent: the name dialog stays open, with no wait dialog over it
        Dialog name = ShadowDialog.getLatestDialog();
        type("  ");
        // Gives any delayed step a second to run before checking that no new dialog covers the
        // name dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(name.isShowing());
        assertEquals(name, ShadowDialog.getLatestDialog());
        type("Marta");
        // A non-blank name is stored under the parent's node at dp/<uid>/na and in the local
        // settings.
        assertEquals("Marta", read("dp/" + SessionStore.getUserId() + "/na"));
        assertEquals("Marta", AppSettings.getInstance(context).getPadreNombre());
    }

    @Test
    public void leavingTheScreenWhileItWaitsForTheUnlinkEndsTheWait() {
        String child = "tadvwait000000000000000000000001";
        open("advwait@example.org", child);
        // the child has no parents left and this parent no devices
        Map<String, Object> gone = new HashMap<>();
        // Null values delete these nodes, leaving the child with no "pa" entry and this parent
        // with no devices, so the refresh below starts the wait.
        gone.put(DatabasePaths.settingsPath(child) + "pa", null);
        gone.put("dp/" + SessionStore.getUserId() + "/de", null);
        CallsTestSession.store(gone);
        activity.onRefresh();
        idle();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Destroying the screen while it waits must cancel its delayed work, so no task is left
        // queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
