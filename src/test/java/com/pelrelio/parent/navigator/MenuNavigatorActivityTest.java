/*
 * A Robolectric test of the navigator menu, whose two rows start the internet history screen and
 * the analysis screen. It signs in with another test's helper and clicks both rows back to back.
 * Only the first click starts a screen until the menu is paused and resumed, after which the
 * second row works.
 */
package com.pelrelio.parent.navigator;

import static com.pelrelio.parent.audit.ActivityInternetHistoryTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.audit.ActivityInternetHistory;
import com.pelrelio.parent.audit.ActivityInternetHistoryTest;
import com.pelrelio.parent.audit.AnalisisActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuNavigatorActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theRowsOpenTheHistoryAndTheAnalysisOnce() {
        // Sign-in and linking are borrowed from the history test, with a single child.
        ActivityInternetHistoryTest.signInAndLink(context, "navigator@example.org", "tmenunavigator00000000000000001");
        ActivityController<MenuNavigatorActivity> screen = Robolectric.buildActivity(MenuNavigatorActivity.class).setup();
        idle();
        MenuNavigatorActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.lista);
        // Both rows are clicked before any new screen could come up. Only the first start may be
        // recorded.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(ActivityInternetHistory.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The second click started nothing, because the menu takes no further row while its first
        // start is pending.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pausing and resuming lets the menu take clicks again, so row 1 now starts the analysis
        // screen.
        screen.pause().resume();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(AnalisisActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The shared close helper ends the screen that was built here.
        ActivityInternetHistoryTest.close(screen);
    }
}
