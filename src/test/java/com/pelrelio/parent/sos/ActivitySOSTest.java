/*
 * A Robolectric test of the SOS contacts screen, a six-row list whose rows open an edit dialog and
 * save to the child's SOS path. One contact is stored first and the screen is opened. The test
 * then checks what the rows show, that bad input raises a toast and writes nothing, and that a
 * valid mail is trimmed before it is saved and shown.
 */
package com.pelrelio.parent.sos;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.sync.DatabasePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivitySOSTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tsos0000000000000000000000000001";

    private void edit(ListView list, int row, int field, String text) {
        // The row is clicked through the shadow, and the dialog it opens is the latest dialog,
        // whose field and OK are used.
        shadowOf(list).performItemClick(row);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private String shown(ListView list, int row) {
        // Each adapter item is a map, and the shown text sits under "value".
        return ((Map<?, ?>) list.getAdapter().getItem(row)).get("value").toString();
    }

    @Test
    public void theContactsAreShownAndEditedForTheChild() {
        CallsTestSession.signInAndLink(context, "sos@example.org", child);
        // Only the "pe" entry is stored. It appears in row 4, while row 0 shows the not-set text.
        CallsTestSession.store(Map.of(DatabasePaths.sosPath(child) + "pe", "112"));
        ActivityController<ActivitySOS> screen = Robolectric.buildActivity(ActivitySOS.class).setup();
        ActivitySOS activity = screen.get();
        idle();
        ListView list = activity.findViewById(R.id.lista);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("112", shown(list, 4));
        assertEquals(context.getString(R.string.sosnotset), shown(list, 0));

        edit(list, 0, R.id.edCorreo, "no mail");
        // An invalid mail raises a toast and leaves "e1" unwritten.
        assertEquals(context.getString(R.string.sosmailerror), ShadowToast.getTextOfLatestToast());
        assertNull(read(DatabasePaths.sosPath(child) + "e1"));

        // The edit dialog stays open after a rejected mail, so it is dismissed before the next
        // edit.
        ShadowDialog.getLatestDialog().dismiss();
        edit(list, 0, R.id.edCorreo, " mum@example.org ");
        // The surrounding spaces are trimmed before the mail is saved and before it is shown.
        assertEquals("mum@example.org", read(DatabasePaths.sosPath(child) + "e1"));
        assertEquals("mum@example.org", shown(list, 0));

        edit(list, 5, R.id.nuevoRegistro, "--");
        // "--" in the phone row is rejected with the phone error toast.
        assertEquals(context.getString(R.string.sosphoneerror), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }
}
