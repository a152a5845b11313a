/*
 * Drives the advanced child-settings screen as the signed-in admin parent of one linked child.
 * Each test opens the screen through open, which signs in, sets the PIN to "1234" and refreshes.
 * It then picks a row by its mode, answers the dialogs that follow, and reads back what the screen
 * wrote under the child's settings path through CallsTestSession.read. The screen is torn down
 * after every test.
 */
package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.parent.sos.ActivitySOS;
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

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvancedChildActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String child;
    private ActivityController<AdvancedChildActivity> screen;
    private AdvancedChildActivity activity;
    private ListView list;

    /** the signed-in admin parent of one linked child, on this screen after a pull to refresh */
    private void open(String name) {
        // Pads the child id with zeros and cuts it to 32 characters, so open("rows") gives
        // "tadvrows" followed by 24 zeros, and each test gets a child of its own.
        child = ("tadv" + name + "0000000000000000000000000000").substring(0, 32);
        CallsTestSession.signInAndLink(context, "adv" + name + "@example.org", child);
        // Every PIN check later in these tests compares against this "1234".
        AppSettings.getInstance(context).setPin("1234");
        screen = Robolectric.buildActivity(AdvancedChildActivity.class).setup();
        activity = screen.get();
        // The first idle lets the sign-in and link settle before the pull to refresh. The second
        // lets the refresh fill the list that is read below.
        idle();
        activity.onRefresh();
        idle();
        list = activity.findViewById(R.id.listaAjusAvan);
    }

    /** clicks the row that runs this mode */
    private void row(int mode) {
        // Looks rows up by their mode rather than their position, so a change in row order does
        // not move which action a test runs. A mode with no row clicks nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((AdvancedOptions) list.getAdapter().getItem(i)).mode == mode)
                shadowOf(list).performItemClick(i);
        idle();
    }

    /**
     * Fills the given field of the latest dialog, presses its OK button and then drains the main
     * looper, so the next dialog or write is in place before the test goes on.
     */
    private void type(int field, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** the screen is closed, so that its sync listeners hear no later test */
    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    @Test
    public void theAdminSeesEveryRowAndTheRowsOpenTheirScreens() {
        open("rows");
        // An admin sees all 9 rows.
        assertEquals(9, list.getAdapter().getCount());
        Class<?>[] opens = {OtherParentActivity.class, LockLayoutSettingsActivity.class, ActivitySOS.class};
        // Each mode pairs with the activity at the same index: mode 10 opens OtherParentActivity,
        // 1 opens LockLayoutSettingsActivity and 12 opens ActivitySOS.
        int[] modes = {10, 1, 12};
        for (int i = 0; i < modes.length; i++) {
            row(modes[i]);
            assertEquals(opens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void renamingTheChildSavesTheNameForIt() {
        open("rename");
        row(2);
        // The typed name has spaces around it, and both the synced "na" value and the local
        // setting must hold the trimmed "Lucia".
        type(R.id.nuevoRegistro, "  Lucia ");
        assertEquals("Lucia", read(DatabasePaths.settingsPath(child) + "na"));
        assertEquals("Lucia", AppSettings.getInstance(context).getHijoNombre(child));
    }

    @Test
    public void theDesktopResetNeedsThePinAndAYes() {
        open("desktop");
        row(4);
        // A wrong PIN ends the reset without writing "rs". The right PIN followed by Cancel also
        // writes nothing, and only the right PIN followed by OK stores 1.
        type(R.id.nuevoRegistro, "9999");
        assertNull(read(DatabasePaths.settingsPath(child) + "rs"));
        row(4);
        type(R.id.nuevoRegistro, "1234");
        press(R.id.btnCancel);
        assertNull(read(DatabasePaths.settingsPath(child) + "rs"));
        row(4);
        type(R.id.nuevoRegistro, "1234");
        press(R.id.btnOk);
        // The stored 1 is read back as a Long, not an Integer.
        assertEquals(1L, read(DatabasePaths.settingsPath(child) + "rs"));
    }

    @Test
    public void aFactoryResetAsksTwiceAndClosesTheApp() {
        open("factory");
        row(5);
        // After the PIN, two confirmations are needed before "fr" is written and the activity
        // finishes.
        type(R.id.nuevoRegistro, "1234");
        press(R.id.btnOk);
        press(R.id.btnOk);
        assertNotNull(read(DatabasePaths.settingsPath(child) + "fr"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearingTheParentsConfigurationDeletesWhatTheParentsSet() {
        open("clearconf");
        // Stores one SOS contact so the test can show that clearing the configuration removes it.
        CallsTestSession.store(Map.of(DatabasePaths.sosPath(child) + "e1", "a@example.org"));
        row(6);
        Dialog choice = ShadowDialog.getLatestDialog();
        // OK stays disabled until at least one choice in this dialog is ticked.
        assertFalse(choice.findViewById(R.id.btnOk).isEnabled());
        choice.findViewById(R.id.reestablecerEscritorio).performClick();
        assertTrue(choice.findViewById(R.id.btnOk).isEnabled());
        press(R.id.btnOk);
        // The PIN is asked only after the choice is confirmed, and a second OK then runs the
        // clearing.
        type(R.id.nuevoRegistro, "1234");
        press(R.id.btnOk);
        assertNull(read(DatabasePaths.sosPath(child) + "e1"));
        assertNull(read(DatabasePaths.settingsPath(child) + "cc"));
    }

    @Test
    public void clearingHistoriesDeletesOnlyTheTickedOnes() {
        open("clearhist");
        Map<String, Object> data = new HashMap<>();
        data.put(DatabasePaths.callHistoryPath(child) + "c1/nu", "555");
        data.put(DatabasePaths.locationPath(child) + "p1/la", 40.4);
        CallsTestSession.store(data);
        row(7);
        // the device reports no browser, so its history is not offered
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.layBorr).getVisibility());
        // Ticks only one history box, so the whole call history node goes but the location entry
        // stays at 40.4.
        ShadowDialog.getLatestDialog().findViewById(R.id.reestablecerFabric).performClick();
        press(R.id.btnOk);
        type(R.id.nuevoRegistro, "1234");
        press(R.id.btnOk);
        assertNull(read(DatabasePaths.callHistoryPath(child)));
        assertEquals(40.4, read(DatabasePaths.locationPath(child) + "p1/la"));
    }

    @Test
    public void unlinkingTheLastParentRetiresTheDevice() {
        open("unlink");
        String uid = SessionStore.getUserId();
        row(11);
        type(R.id.nuevoRegistro, "1234");
        // After the PIN, the dialog shows the delete-user checkbox, because this parent is the
        // child's only one.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.chDeleteUser).getVisibility());
        press(R.id.btnOk);
        // The unlink removes the child from this parent's device list under dp/<uid>/de and marks
        // the child's settings with "ex" set to true.
        assertNull(read("dp/" + uid + "/de/" + child));
        assertEquals(true, read(DatabasePaths.settingsPath(child) + "ex"));
    }

    @Test
    public void theOtherUnlinkWayWarnsWithTheDeleteUserChoiceAndUnlinks() {
        open("unlinkwarn");
        String uid = SessionStore.getUserId();
        // the step after its PIN
        activity.showUnlinkDialog(true);
        // Confirms the warning. The next dialog must again offer the delete-user choice, and its
        // OK unlinks the child and closes the screen.
        press(R.id.btnOk);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.chDeleteUser).getVisibility());
        press(R.id.btnOk);
        assertNull(read("dp/" + uid + "/de/" + child));
        assertTrue(activity.isFinishing());
    }
}
