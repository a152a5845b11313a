/*
 * Checks that the compass switch writes compassactivado under the child's settings path, mirrors
 * it into AppSettings, and follows changes stored from elsewhere.
 */
package com.pelrelio.parent.geo;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static com.pelrelio.parent.calls.CallsTestSession.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.sync.DatabasePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrujulaActivityTest {

    @Test
    public void theSwitchIsSavedForTheChildAndFollowsItsSettings() {
        String child = "tgeocompass000000000000000000010";
        // The flag sits directly under the child's settings path, where the switch both writes and
        // listens.
        String compassPath = DatabasePaths.settingsPath(child) + "compassactivado";
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "geocompass@example.org", child);

        BrujulaActivity activity = Robolectric.buildActivity(BrujulaActivity.class).setup().get();
        idle();
        SwitchCompat compass = activity.findViewById(R.id.swCompass);
        // With nothing stored, the switch starts off.
        assertFalse(compass.isChecked());
        compass.performClick();
        idle();
        // The value is stored as a Boolean true, not as a number or a string.
        assertEquals(true, read(compassPath));
        assertTrue(AppSettings.getInstance(activity).getCompassActivado(child));

        // switched off from elsewhere, the screen follows
        store(Map.of(compassPath, false));
        assertFalse(compass.isChecked());
    }
}
