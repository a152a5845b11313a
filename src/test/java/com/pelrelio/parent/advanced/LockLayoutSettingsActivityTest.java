/*
 * Checks the lock-layout settings list against the child's stored flags, and checks how its rows
 * are drawn. Each row's state comes from the getCount value of its AdvancedOptions item. Clicking
 * a row flips both the stored flag and that state. A separate test reuses a disabled row's view
 * for an enabled one.
 */
package com.pelrelio.parent.advanced;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static com.pelrelio.parent.calls.CallsTestSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LockLayoutSettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The child id is 32 characters long, the same length the other tests build by padding.
     */
    private final String child = "tlock000000000000000000000000001";

    private int state(ListView list, int row) {
        return ((AdvancedOptions) list.getAdapter().getItem(row)).getCount();
    }

    @Test
    public void eachOptionTurnsOnAndOffForTheChild() {
        CallsTestSession.signInAndLink(context, "lock@example.org", child);
        // Stores keyactivarpadres as 1 before the screen opens, so the second row starts on while
        // the first, with no stored value, starts off.
        CallsTestSession.store(Map.of(DatabasePaths.settingsPath(child) + "keyactivarpadres", 1));
        ActivityController<LockLayoutSettingsActivity> screen = Robolectric.buildActivity(LockLayoutSettingsActivity.class).setup();
        LockLayoutSettingsActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.lista);
        assertEquals(0, state(list, 0));
        assertEquals(1, state(list, 1));

        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // Runs the main looper for 200 ms so the writes from both clicks reach the store before
        // they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Each click flips its row, so the first flag (keyed "kayactivarcientodoce" as the screen
        // writes it) becomes 1 and keyactivarpadres becomes 0.
        assertEquals(1L, read(DatabasePaths.settingsPath(child) + "kayactivarcientodoce"));
        assertEquals(0L, read(DatabasePaths.settingsPath(child) + "keyactivarpadres"));
        assertEquals(1, state(list, 0));
        assertEquals(0, state(list, 1));
        screen.pause().stop().destroy();
    }

    @Test
    public void aDisabledRowReusedForAnEnabledOneLooksEnabled() {
        OptionsAdapter adapter = new OptionsAdapter(context, new ArrayList<>(Arrays.asList(
                new AdvancedOptions("Off", R.drawable.ic_report_black_24dp, 11, 0),
                new AdvancedOptions("On", R.drawable.ic_call_black_24dp, 1, 1))));
        ListView list = new ListView(context);
        // The view built for the mode-11 row is passed as the reused view for the mode-1 row,
        // which must come out with no background and no italic text.
        View reused = adapter.getView(1, adapter.getView(0, null, list), list);
        assertNull(reused.getBackground());
        assertFalse(((CheckedTextView) reused.findViewById(R.id.txtOpc2)).getTypeface().isItalic());
    }
}
