/*
 * Robolectric tests of the launcher, a paged onboarding flow that pairs a child through the
 * permissions page, an account pick, a QR scan and a PIN, then opens the main menu. The helpers
 * drive the pager the way a user would. next fires the scroll listeners of the current page before
 * pressing Next, answer fills the latest dialog, and pair chains the pairing steps. Results from
 * other activities are fed back with receiveResult, matched to the intent each step started. Every
 * step is followed by a timed run of the main looper, so delayed tasks complete before the
 * asserts. Page indices come from the asserts: 1 permissions, 2 QR instructions, 3 names, 4 code,
 * 6 PIN, 8 error.
 */
package com.pelrelio.parent.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SplashPhoneKidTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static void run(long ms) {
        // Moves the paused looper's clock by ms and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        // The permissions are granted up front, so the permissions page asks nothing unless a test
        // revokes one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // No session is active, so every test starts signed out.
        SessionStore.deactivate();
        // as in a new process, where an empty device list does not yet mean the children were unlinked
        SyncManager.setSuppressed(true);
    }

    private ActivityController<SplashPhoneKid> launcher;

    private SplashPhoneKid start() {
        launcher = Robolectric.buildActivity(SplashPhoneKid.class).setup();
        // Four seconds let the splash's delayed start-up steps run before the pager is inspected.
        run(4000);
        return launcher.get();
    }

    /** reads the current page to its end, as Next asks, then presses Next */
    private void next(SplashPhoneKid a) throws Exception {
        // Only pages with a welcomeBase scroll view need reading. Pages without one go straight to
        // the Next check.
        ScrollView scroll = a.pagerAdapter.getItem(a.pager.getCurrentItem()).getView().findViewById(R.id.welcomeBase);
        if (scroll != null) {
            // the frame after a scroll tells the tree's scroll listeners
            Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
            dispatch.setAccessible(true);
            dispatch.invoke(scroll.getViewTreeObserver());
        }
        assertEquals(View.VISIBLE, a.nextButton.getVisibility());
        a.nextButton.performClick();
        run(1000);
    }

    private void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.nuevoRegistro)).setText(text);
        d.findViewById(R.id.btnOk).performClick();
        run(3000);
    }

    /**
     * from the permissions page: QR instructions, account, scan of the child's code, PIN twice; with
     * cameraAsked the camera, revoked since the permissions page, is asked for: a denial returns to the
     * QR instructions, and after the account is picked again a grant opens the scanner
     */
    private void pair(SplashPhoneKid a, String mail, String code, boolean cameraAsked) throws Exception {
        next(a);
        if (cameraAsked)
            shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        next(a);
        // "authAccount" is the account manager's key for the chosen account name.
        Intent account = new Intent().putExtra("authAccount", mail);
        // The chooser's result is paired with the intent the screen started for it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, account);
        run(1000);
        if (cameraAsked) {
            String[] camera = {Manifest.permission.CAMERA};
            // The permission request is started as an activity, so its denial is delivered as that
            // activity's result, with the names and results extras.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, camera)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
            run(1000);
            // The denial returned to the QR instructions, so Next and the account pick are
            // repeated before the grant.
            next(a);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, account);
            run(1000);
            shadowOf(a.getApplication()).grantPermissions(camera);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, camera)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            run(1000);
        }
        // The scanner is the ZXing capture activity, and the child's code comes back in the
        // "codeqr" extra.
        Intent scanner = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.CaptureActivity", scanner.getComponent().getClassName());
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("codeqr", code));
        run(1000);
        assertEquals(4, a.pager.getCurrentItem());
        // On the code page, Next asks for the PIN twice, and the same PIN confirms it.
        next(a);
        answer("1234");
        answer("1234");
    }

    private void enterPin(SplashPhoneKid a, String pin) {
        ((EditText) a.findViewById(R.id.nuevoRegistro)).setText(pin);
        a.findViewById(R.id.btnStart).performClick();
        run(3000);
    }

    @Test
    public void firstRunPairsTheChildAndOpensTheMainMenu() throws Exception {
        SplashPhoneKid a = start();
        next(a);
        // on the permissions page, a drag back to the welcome page taken short of 100 px before lifting
        // settles on this page (no frame is drawn here, so computeScroll stands for the frames)
        a.pager.computeScroll();
        long down = SystemClock.uptimeMillis();
        // The drag goes down at x 100, right to 220, back to 150 and lifts at 150. That is a net
        // 50 px toward the welcome page, under the 100 px the comment names, with a second between
        // events so speed adds little.
        float[][] drag = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 220},
                {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}};
        for (int i = 0; i < drag.length; i++) {
            a.pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000 * i, (int) drag[i][0], drag[i][1], 200, 0));
        }
        run(1000);
        a.pager.computeScroll();
        assertEquals(1, a.pager.getCurrentItem());
        // The pager rests on page 1, whose scroll offset is one page width.
        assertEquals(a.pager.getWidth(), a.pager.getScrollX());
        // a mail with an accent signs in with the password that its account was given
        pair(a, "zoë@example.org", "tsplashfirstrun00000000000000001", false);
        // the names page: the parent's name, then the child's
        assertEquals(3, a.pager.getCurrentItem());
        next(a);
        // Each name is asked on its own page, the parent's before the child's, and the flow then
        // moves to the PIN page (6).
        answer("Pat");
        next(a);
        answer("Sam");
        // the new PIN opens the app
        assertEquals(6, a.pager.getCurrentItem());
        enterPin(a, "1234");
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());

        // The main menu is built from the launcher's intent and greets the parent and shows the
        // child by the names just entered.
        Main2Activity menu = Robolectric.buildActivity(Main2Activity.class, main).setup().get();
        run(1000);
        assertEquals("Hello, Pat", ((TextView) menu.findViewById(R.id.bar_top_title)).getText().toString());
        assertEquals("Sam", ((TextView) menu.findViewById(R.id.bar_top_infoview)).getText().toString());
        assertEquals(9, ((ListView) menu.findViewById(R.id.listaMenu)).getAdapter().getCount());
    }

    @Test
    public void aRetiredCodeShowsTheErrorPageAndScanAgainReturnsToTheCodeStep() throws Exception {
        String code = "tsplashretired000000000000000001";
        // The code is stored rearranged, and an "ex" flag of true under its settings path marks it
        // as retired.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.<String, Object>singletonMap(
                DatabasePaths.settingsPath(DurationOptions.rearrangeString(code)) + "ex", true));
        SplashPhoneKid a = start();
        next(a);
        // pair runs the camera branch, so a denied and then granted camera precede the scan of the
        // retired code.
        pair(a, "retired@example.org", code, true);
        assertEquals(8, a.pager.getCurrentItem());

        ArrayList<View> retry = new ArrayList<>();
        // The retry control is found by its text on the error page.
        a.pagerAdapter.getItem(8).getView().findViewsWithText(retry, a.getString(R.string.reintentar), View.FIND_VIEWS_WITH_TEXT);
        retry.get(0).performClick();
        run(1000);
        // Retry goes back to the QR instructions, page 2, with flow.operation set to 2.
        assertEquals(2, a.pager.getCurrentItem());
        assertEquals(2, a.flow.operation);
    }

    @Test
    public void laterStartsAskForThePin() {
        String mail = "later@example.org", serial = "tsplashlaterstart000000000000001";
        ParentCloud.RegisterCallback ignored = new ParentCloud.RegisterCallback() {
            public void onRegistered() {}
            public void onCodeTaken() {}
            public void onInvalidInput() {}
            public void onQuotaReached() {}
            public void onCodeExpired() {}
            public void onUnknownError() {}
        };
        // The parent and device are registered directly, and the session is then ended, so the
        // launcher must sign in from stored settings alone.
        ParentCloud.registerUser(context, mail, "1234", serial, ignored);
        run(100);
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        run(100);
        ParentCloud.registerDevice(context, serial, ignored);
        run(100);
        SessionStore.deactivate();
        // what the first run stored, and the flag that leaving the main menu sets
        AppSettings settings = AppSettings.getInstance(context);
        // These settings mirror a finished first run: account, device, both names, the pairing
        // done and the start flag.
        settings.setAccountName(mail);
        settings.setArrayDispositivos(serial);
        settings.setPadreNombre("Pat");
        settings.setHijoNombre(serial, "Sam");
        settings.setHijoRegisteredDone(serial);
        settings.setInicioPhoneKid(true);

        SplashPhoneKid a = start();
        // Stored settings skip the pairing pages and open the PIN page directly.
        assertEquals(6, a.pager.getCurrentItem());
        enterPin(a, "9999");
        TextView error = a.findViewById(R.id.txtError);
        assertEquals(View.VISIBLE, error.getVisibility());
        // A wrong PIN shows the error text for a failed attempt and starts nothing.
        assertEquals(a.getString(R.string.pinintento2), error.getText().toString());
        assertTrue(shadowOf(a).getNextStartedActivity() == null);

        enterPin(a, "1234");
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());

        // once the launcher is gone, network changes still reach the main menu through SyncManager
        launcher.pause().stop().destroy();
        Robolectric.buildActivity(Main2Activity.class, main).setup();
        run(1000);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // No active network, plus onLost on every registered callback, reproduces a lost
        // connection. The lost network argument is left null.
        network.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onLost(null);
        }
        run(1000);
        Dialog noNetwork = ShadowDialog.getLatestDialog();
        // The menu shows a dialog with a message while offline.
        assertTrue(noNetwork.isShowing());
        assertNotNull(noNetwork.findViewById(R.id.txtMsg));
        // Restoring the earlier network info and calling onAvailable must hide that same dialog.
        network.setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        run(1000);
        assertFalse(noNetwork.isShowing());
    }
}
