/*
 * Checks the calls menu screen. On start it asks for the contacts permission, and once that is
 * answered it asks for the call permission. Tapping the title shows the help overlay. Each of its
 * three rows starts the matching screen: row 0 opens ActivityCallHistory, and rows 1 and 2 open
 * ActivityConfCall with kind 0 and kind 1.
 */
package com.pelrelio.parent.calls;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.ontab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuCallActivityTest {

    @Test
    public void helpAndRowsOpeningTheHistoryAndTheNumbersOfEachDirectionAfterAskingPermissions() {
        CallsTestSession.signInAndLink(RuntimeEnvironment.getApplication(), "menucall@example.org", "tmenucall0000000000000000000001");
        ActivityController<MenuCallActivity> screen = Robolectric.buildActivity(MenuCallActivity.class).setup();
        MenuCallActivity activity = screen.get();
        idle();
        // contacts first; its answer, even a denial, leads to the call permission
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Answers request code 100 with a denial; the next assertion shows the call permission is
        // still requested.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.findViewById(R.id.bar_top_title).performClick();
        idle();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        // The help overlay is the last child of the decor view's root.
        View help = root.getChildAt(root.getChildCount() - 1);
        assertEquals("Calls", ((TextView) help.findViewById(R.id.overtoolTextTitle)).getText().toString());

        ListView list = activity.findViewById(R.id.lista);
        assertEquals(3, list.getAdapter().getCount());
        // Worked: row 1 expects kind 0 and row 2 expects kind 1, which is row - 1.
        for (int row = 0; row < 3; row++) {
            shadowOf(list).performItemClick(row);
            // getNextStartedActivity removes the intent it returns, so each row's check sees only
            // the screen that row started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (row == 0) {
                assertEquals(ActivityCallHistory.class.getName(), next.getComponent().getClassName());
            } else {
                assertEquals(ActivityConfCall.class.getName(), next.getComponent().getClassName());
                assertEquals(row - 1, next.getIntExtra("kind", -1));
            }
            // Pause and resume bring the activity back to the foreground before the next row is
            // clicked.
            screen.pause().resume();
        }
        screen.pause().stop().destroy();
    }
}
