/*
 * Checks that DeviceSettingsSync reports a settings write to its listener and to AppSettings. The
 * listener appends each event name to events, so the string records the order of calls.
 */
package com.pelrelio.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelrelio.parent.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tsyncmanager20000000000000000001";
    private final StringBuilder events = new StringBuilder();

    private final NodeSyncListener listener = new NodeSyncListener() {
        public void onSaveStarted() { events.append("started "); }
        public void onDataChanged() { events.append("changed "); }
        public void onSaveFinished() { events.append("finished "); }
        public void onSyncCancelled() { events.append("cancelled "); }
    };

    @Test
    public void aSettingsWriteReachesTheListenerAndTheSettings() {
        DeviceSettingsSync.start(context, child, false, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting and idling gives exactly one "changed", and the webcam setting already reads 1
        // before any write.
        assertEquals("changed ", events.toString());
        assertEquals(1, AppSettings.getInstance(context).getWebcam(child));

        DeviceSettingsSync.setCamera(child, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // One write adds "started changed finished" after the first "changed".
        assertEquals("changed started changed finished ", events.toString());
        // Arguments 3, null and 5 are expected to read back as 1 from getBloqueoBlacklistEnt and 0
        // from getPermitirLlamadasEnt.
        DeviceSettingsSync.setIncomingCallRule(child, 3, null, 5);
        shadowOf(Looper.getMainLooper()).idle();
        AppSettings settings = AppSettings.getInstance(context);
        assertEquals(0, settings.getWebcam(child));
        assertEquals(1, settings.getBloqueoBlacklistEnt(child));
        assertEquals(0, settings.getPermitirLlamadasEnt(child));
        // Removed so that writes made by later tests don't append to this test's events.
        DeviceSettingsSync.removeListener(listener);
    }
}
