/*
 * Robolectric tests for choosing which linked child the parent app works on. setUp registers a
 * parent account and two children, names them, and selects Ann. The tests then pick Ben from the
 * device list, add a third child by feeding a scanned code back to the screen and naming it, and
 * switch children from the toolbar of Main2Activity. Each choice is checked through the static
 * DeviceManager.SELECTED and the names kept in AppSettings.
 */
package com.pelrelio.parent.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.sync.ActivationSettings;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ElegirDispositivoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String ann = "tdevicechoice0000000000000000001";
    private final String ben = "tdevicechoice0000000000000000002";
    /**
     * Every outcome is a no-op because setUp only waits on the looper and does not check how
     * registration ended.
     */
    private final ParentCloud.RegisterCallback ignored = new ParentCloud.RegisterCallback() {
        public void onRegistered() {}
        public void onCodeTaken() {}
        public void onInvalidInput() {}
        public void onQuotaReached() {}
        public void onCodeExpired() {}
        public void onUnknownError() {}
    };

    /**
     * Runs the main looper for the given time so that the posted sync and registration work
     * completes.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** a parent with two named children, signed in as the first run leaves it */
    @Before
    public void setUp() {
        String mail = "choice@example.org";
        // Clears any session left by an earlier test before registering again.
        SessionStore.deactivate();
        // as in a new process, where an empty device list does not yet mean the children were unlinked
        SyncManager.setSuppressed(true);
        ParentCloud.registerUser(context, mail, "1234", ann, ignored);
        // The 100 ms wait lets the user registration finish before the session starts on it.
        run(100);
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        // The instance is not kept; it only has to exist before the devices are registered.
        new SyncManager(context);
        ParentCloud.registerDevice(context, ann, ignored);
        ParentCloud.registerDevice(context, ben, ignored);
        run(100);
        ActivationSettings.save(ann, "Ann", null);
        ActivationSettings.save(ben, "Ben", null);
        // The longer wait lets the saved names reach the data the list reads.
        run(1000);
        // Ann is selected so that the list opens with her row ticked.
        new DeviceManager(context).selectDevice(ann);
    }

    @Test
    public void theListShowsTheChildrenAndATapSelectsOne() {
        ElegirDispositivo screen = Robolectric.buildActivity(ElegirDispositivo.class).setup().get();
        run(1000);
        ListView list = screen.findViewById(R.id.listaDisp);
        // The row is looked up in DeviceManager's order rather than assumed, so the test does not
        // depend on registration order.
        int row = new DeviceManager(context).getDevices().indexOf(ann);
        // Passing a null convertView makes the adapter build a fresh row to inspect.
        CheckedTextView name = list.getAdapter().getView(row, null, list).findViewById(R.id.txtOpc2);
        assertEquals("Ann", name.getText().toString());
        assertTrue(name.isChecked());

        row = new DeviceManager(context).getDevices().indexOf(ben);
        // The click is given the row's view, position and id, as a real tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals(ben, DeviceManager.SELECTED);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherChildIsLinkedByScanningItsCode() {
        String code = "tdevicechoice0000000000000000003";
        // The linked id is not the scanned text but rearrangeString applied to it.
        String cleo = DurationOptions.rearrangeString(code);
        ElegirDispositivo screen = Robolectric.buildActivity(ElegirDispositivo.class).setup().get();
        run(1000);
        // The count before the add, so that exactly one new row can be checked.
        int linked = new DeviceManager(context).getDevices().size();
        shadowOf(screen).clickMenuItem(R.id.mnu_add_user);
        // OK on the add dialog starts the scanner activity, which is captured next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        // The scanned code comes back under the "codeqr" extra, as the scanner returns it.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("codeqr", code));
        // Three seconds let the new device register and be selected.
        run(3000);
        assertEquals(cleo, DeviceManager.SELECTED);

        // the new child is named at once
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.nuevoRegistro)).setText("Cleo");
        name.findViewById(R.id.btnOk).performClick();
        run(1000);
        assertEquals("Cleo", AppSettings.getInstance(context).getHijoNombre(cleo));
        // The list on the same screen has gained exactly one row.
        assertEquals(linked + 1, ((ListView) screen.findViewById(R.id.listaDisp)).getAdapter().getCount());
    }

    @Test
    public void theDeviceNameInTheToolbarSwitchesTheChild() {
        Main2Activity menu = Robolectric.buildActivity(Main2Activity.class).setup().get();
        run(1000);
        // The device name in the toolbar opens a dialog that uses the same listaDisp list as
        // ElegirDispositivo.
        menu.findViewById(R.id.bar_top_infoview).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listaDisp);
        int row = new DeviceManager(context).getDevices().indexOf(ben);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        run(1000);
        assertEquals(ben, DeviceManager.SELECTED);
    }
}
