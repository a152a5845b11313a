/*
 * Checks that devices linked to a signed-in account are listed, selected and reported for set-up
 * through DeviceManager. The test registers a user, starts a session and links two devices through
 * ParentCloud, then reads everything back from DeviceManager. After each asynchronous step the
 * main looper is idled, so queued callbacks run before the next step or assertion.
 * DeviceManager.SELECTED is static, so the test builds fresh instances to see that a selection
 * carries over. The test ends by unlinking a device and deactivating the session.
 */
package com.pelrelio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String first = "tdevicemanager000000000000000001";
    private final String second = "tdevicemanager000000000000000002";

    /**
     * Only onRegistered is allowed: any other outcome throws an AssertionError and fails the test.
     */
    private final ParentCloud.RegisterCallback linked = new ParentCloud.RegisterCallback() {
        public void onRegistered() {}
        public void onCodeTaken() { throw new AssertionError(); }
        public void onInvalidInput() { throw new AssertionError(); }
        public void onQuotaReached() { throw new AssertionError(); }
        public void onCodeExpired() { throw new AssertionError(); }
        public void onUnknownError() { throw new AssertionError(); }
    };

    @Test
    public void linkedDevicesAreListedSelectedAndSetUpByName() {
        ParentCloud.registerUser(context, "devices@example.org", "1234", first, linked);
        // Runs the work queued on the main looper, so the registration has finished before the
        // session starts on the same mail and pin.
        shadowOf(Looper.getMainLooper()).idle();
        SessionStore.start(context, "devices@example.org", DurationOptions.build("devices@example.org", "1234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionStore.isActive());

        // Built only for what its constructor does; the instance is not kept.
        new SyncManager(context);
        ParentCloud.registerDevice(context, first, linked);
        ParentCloud.registerDevice(context, second, linked);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceManager devices = new DeviceManager(context);
        // The list is expected in registration order: first, then second.
        assertEquals(Arrays.asList(first, second), devices.getDevices());
        assertTrue(devices.moreThanOne());
        // With no selection made yet, the first listed device is the one selected.
        assertEquals(first, DeviceManager.SELECTED);
        devices.selectDevice(second);
        // A new instance still sees second, so the selection outlives the DeviceManager that made
        // it.
        new DeviceManager(context);
        assertEquals(second, DeviceManager.SELECTED);

        // both devices reported registered; the first without a name still needs set-up
        assertTrue(AppSettings.getInstance(context).getHijoRegisteredDone(first));
        assertEquals(first, devices.requestInitDevice(context));
        ActivationSettings.save(first, "Ann", null);
        ActivationSettings.save(second, "Bob", null);
        // The names reach AppSettings only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann", AppSettings.getInstance(context).getHijoNombre(first));
        assertEquals("", devices.requestInitDevice(context));

        // unlinking the selected one moves the selection to the one left
        ParentCloud.unlinkDevice(context, second, false, "", false, false, new ParentCloud.SimpleCallback() {
            public void onSuccess() {}
            public void onFailure() { throw new AssertionError(); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilt so the list and the selection reflect the unlink.
        devices = new DeviceManager(context);
        assertFalse(devices.exists(second));
        assertEquals(first, DeviceManager.SELECTED);
        // SessionStore is static, so deactivating leaves no active session for later tests.
        SessionStore.deactivate();
    }
}
