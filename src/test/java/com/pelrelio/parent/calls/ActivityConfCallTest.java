/*
 * Checks the allowed-incoming-numbers screen, opened with kind 0. It lists the numbers under
 * ci/<child>/sh and lets the parent add a typed number, delete selected ones, or pick a contact.
 * setUp signs in, resets that node to the single number 555333, builds the screen and finds its
 * IncomingAllowedFragment. tearDown destroys the screen after each test, so every test starts from
 * a one-row list.
 */
package com.pelrelio.parent.calls;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrelio.ontab.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityConfCallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tconfcall00000000000000000000001";
    private ActivityController<ActivityConfCall> screen;
    private ActivityConfCall activity;
    /**
     * Stays null if no IncomingAllowedFragment is attached, in which case list() throws.
     */
    private IncomingAllowedFragment allowed;

    @Before
    public void setUp() {
        CallsTestSession.signInAndLink(context, "confcall@example.org", child);
        // the whole list, also over what another test of this class left
        Map<String, Object> data = new HashMap<>();
        data.put("ci/" + child + "/sh", Collections.singletonMap("555333", true));
        CallsTestSession.store(data);
        // The kind extra of 0 is what makes the screen hold an IncomingAllowedFragment.
        screen = Robolectric.buildActivity(ActivityConfCall.class, new Intent().putExtra("kind", 0)).setup();
        activity = screen.get();
        idle();
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page instanceof IncomingAllowedFragment)
                allowed = (IncomingAllowedFragment) page;
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    private ListView list() {
        return allowed.getView().findViewById(R.id.listaBlancaLlamadas);
    }

    @Test
    public void aTypedNumberIsAllowedAndSelectedNumbersAreDeleted() {
        assertEquals(1, list().getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        // The add menu opens a dialog with a list of choices; item 0 leads on to a second dialog
        // where a number is typed.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).performItemClick(0);
        Dialog typed = ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.nuevoRegistro)).setText("555444");
        typed.findViewById(R.id.btnOk).performClick();
        // Idle lets the database write and the list refresh finish before both are checked.
        idle();
        assertEquals(true, read("ci/" + child + "/sh/555444"));
        assertEquals(2, list().getAdapter().getCount());

        // Row 0 is 555333, the number later found deleted; clicking it selects it for the delete
        // menu item.
        shadowOf(list()).performItemClick(0);
        shadowOf(activity).clickMenuItem(R.id.mnuDelete);
        // The delete asks for confirmation, and nothing is removed until OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        assertNull(read("ci/" + child + "/sh/555333"));
        assertEquals(true, read("ci/" + child + "/sh/555444"));
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void aPickedContactWithoutANumberAddsNothing() {
        // Request code 1 carries a contact URI. That contact yields no number here, so the screen
        // shows the nonumber toast and the list keeps its single row.
        allowed.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        idle();
        assertEquals(context.getString(R.string.nonumber), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getCount());
    }
}
