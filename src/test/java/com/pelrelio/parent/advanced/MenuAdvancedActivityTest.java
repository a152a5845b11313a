/*
 * Opens the advanced menu for a linked child and checks that it has exactly two rows, the first
 * opening the child's advanced screen and the second the parent's. It also checks that tapping the
 * title bar adds a HelpOverlay as the last child of the window's decor view.
 */
package com.pelrelio.parent.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.calls.CallsTestSession;
import com.pelrelio.parent.help.HelpOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuAdvancedActivityTest {

    @Test
    public void theRowsOpenTheChildsAndTheParentsOptionsAndTheTitleShowsHelp() {
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "advmenu@example.org", "tadvmenu000000000000000000000001");
        ActivityController<MenuAdvancedActivity> screen = Robolectric.buildActivity(MenuAdvancedActivity.class).setup();
        MenuAdvancedActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.lista);
        Class<?>[] opens = {AdvancedChildActivity.class, AdvancedParentActivity.class};
        // Checks the row count first, so that any extra or missing row fails here rather than in
        // the click loop.
        assertEquals(opens.length, list.getAdapter().getCount());
        for (int row = 0; row < opens.length; row++) {
            shadowOf(list).performItemClick(row);
            assertEquals(opens[row].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.findViewById(R.id.bar_top_title).performClick();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The overlay is added on top of the window's decor view, so it is the decor view's last
        // child.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HelpOverlay);
        screen.pause().stop().destroy();
    }
}
