/*
 * Checks the device settings screen, where tiles, volume controls, a schedule field and call-rule
 * fields change the selected child's settings, read back through AppSettings. open signs in, links
 * the children and writes starting values under cf/<child>. It then builds the screen and idles.
 * tearDown closes the screen and ends the session. tile and click find grid items by their shown
 * label, so a changed label makes tile throw and makes click do nothing. The last test builds the
 * screen without setup, so that back is pressed before the menu exists.
 */
package com.pelrelio.parent.conf;

import static com.pelrelio.parent.audit.ActivityInternetHistoryTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.audit.ActivityInternetHistoryTest;
import com.pelrelio.parent.help.HelpOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** the stand-in database lasts for the whole run: each test has its own children */
    private String child;
    private final AppSettings settings = AppSettings.getInstance(context);
    private ActivityController<ConfActivity> screen;

    /** signed in, the child selected, its settings as its device stores them */
    private ConfActivity open(String mail, String... children) {
        child = children[0];
        ActivityInternetHistoryTest.signInAndLink(context, mail, children);
        Map<String, Object> cf = new HashMap<>();
        // Starting values of webcam 0, brillo 120 and volumen 40; the assertions below compare
        // against them.
        cf.put("cf/" + child + "/webcam", 0);
        cf.put("cf/" + child + "/brillo", 120);
        cf.put("cf/" + child + "/volumen", 40);
        if (children.length > 1)
            cf.put("cf/" + children[1] + "/bt", 0);
        FirebaseDatabase.getInstance().getReference().updateChildren(cf);
        screen = Robolectric.buildActivity(ConfActivity.class).setup();
        idle();
        return screen.get();
    }

    @After
    public void tearDown() {
        // The last test fills screen itself, so close works for it as well.
        ActivityInternetHistoryTest.close(screen);
    }

    /**
     * Returns the first item with this label, or throws an AssertionError that names the label.
     */
    private Elementos tile(String label) {
        GridView grid = screen.get().findViewById(R.id.listaConfig);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Elementos) grid.getAdapter().getItem(i)).getLabel().equals(label))
                return (Elementos) grid.getAdapter().getItem(i);
        throw new AssertionError(label);
    }

    /**
     * Clicks every item with this label and does nothing if none matches; idle then lets the
     * resulting writes run.
     */
    private void click(String label) {
        GridView grid = screen.get().findViewById(R.id.listaConfig);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Elementos) grid.getAdapter().getItem(i)).getLabel().equals(label))
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        idle();
    }

    @Test
    public void eachTileSwitchesItsSettingForTheChild() {
        open("conf1@example.org", "tconfactivity0000000000000000001");
        // webcam starts at 0, so the tile counts 0 and shows the disabled icon; one click sets it
        // to 1 and changes the icon.
        assertEquals(0, tile("Camera").getCount());
        assertEquals(R.drawable.ic_camera_alt_disabled_black_24dp, tile("Camera").getType());
        click("Camera");
        assertEquals(1, settings.getWebcam(child));
        assertEquals(R.drawable.ic_camera_alt_black_24dp, tile("Camera").getType());
        // bt was never written for this child; the click sets it to 0.
        click("Bluetooth");
        assertEquals(0, settings.getBt(child));
        click("USB / PC cable");
        assertEquals(0, settings.getUsbPc(child));
    }

    @Test
    public void airplaneModeAsksFirstAndNightModeKeepsTheBrightness() {
        open("conf2@example.org", "tconfactivity0000000000000000002");
        // The click only opens a warning, and the setting stays 0 until OK is pressed.
        click("Airplane mode");
        assertEquals(0, settings.getActiModoAvion(child));
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(1, settings.getActiModoAvion(child));

        // Night mode sets brightness to 0 and keeps the previous 120 in brilloValor; the second
        // click restores 120 from it.
        click("Night mode");
        assertEquals(0, settings.getBrillo(child));
        assertEquals(120, settings.getBrilloValor(child));
        assertEquals(1, tile("Night mode").getCount());
        click("Night mode");
        assertEquals(120, settings.getBrillo(child));
    }

    @Test
    public void volumeMuteFreeScheduleAndCallRulesAreSent() {
        ConfActivity activity = open("conf3@example.org", "tconfactivity0000000000000000003");
        // Muting stores -1 as the volume, saves 40 in volumenSave and leaves the slider disabled
        // at 40.
        activity.findViewById(R.id.silenciar).performClick();
        idle();
        assertEquals(-1, settings.getVolumen(child));
        assertEquals(40, settings.getVolumenSave(child));
        SeekBar volume = activity.findViewById(R.id.vol);
        assertFalse(volume.isEnabled());
        assertEquals(40, volume.getProgress());

        activity.findViewById(R.id.fechalibre).performClick();
        idle();
        // A free schedule is stored as "@".
        assertEquals("@", settings.getDiffHoraNo(child));

        // the incoming rule is picked on its own screen and comes back as a result
        activity.findViewById(R.id.txtEntrantes).performClick();
        Intent rules = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfLlamadasEnt.class.getName(), rules.getComponent().getClassName());
        // The value 3 returned by the rules screen turns on blocking by blacklist, turns off
        // allowing calls, and sets the field's text.
        shadowOf(activity).receiveResult(rules, Activity.RESULT_OK, new Intent().putExtra("value", 3));
        idle();
        assertEquals(1, settings.getBloqueoBlacklistEnt(child));
        assertEquals(0, settings.getPermitirLlamadasEnt(child));
        assertEquals(context.getString(R.string.bloqueoblacklistent), ((TextView) activity.findViewById(R.id.txtEntrantes)).getText().toString());
    }

    @Test
    public void helpOtherChildAndConnectionFromTheToolbar() {
        ConfActivity activity = open("conf4@example.org", "tconfactivity0000000000000000004", "tconfactivity0000000000000000005");
        activity.findViewById(R.id.bar_top_title).performClick();
        idle();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        View last = root.getChildAt(root.getChildCount() - 1);
        assertTrue(last instanceof HelpOverlay);
        assertEquals("Device settings", ((TextView) last.findViewById(R.id.overtoolTextTitle)).getText().toString());

        // The first child has no bt written and its tile counts 1; after the switch, the second
        // child's bt 0 gives 0.
        assertEquals(1, tile("Bluetooth").getCount());
        activity.findViewById(R.id.bar_top_infoview).performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.listaDisp);
        devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
        idle();
        assertEquals(0, tile("Bluetooth").getCount());

        // With no active network, resuming the screen shows a message dialog within 500 ms of
        // looper time.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg) != null);
    }

    @Test
    public void backBeforeTheMenuIsBuiltClosesTheScreen() {
        ActivityInternetHistoryTest.signInAndLink(context, "conf6@example.org", "tconfactivity0000000000000000006");
        // Unlike setup(), this chain skips postCreate and visible, so the options menu has not
        // been built when back is pressed.
        screen = Robolectric.buildActivity(ConfActivity.class).create().start().resume();
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }
}
