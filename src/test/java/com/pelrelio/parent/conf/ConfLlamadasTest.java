/*
 * Robolectric tests for the two call-rule pickers. The incoming test stores a rule for a linked
 * child, opens ConfLlamadasEnt through ConfActivity's own request, and checks which row is ticked
 * and which code a tap returns. The outgoing test opens ConfLlamadasSal with no rule stored and
 * checks that the current row cannot be chosen again. Both tests first sign in and link a child
 * through CallsTestSession, and the screens read their data from that session.
 */
package com.pelrelio.parent.conf;

import static com.pelrelio.parent.calls.CallsTestSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.calls.CallsTestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfLlamadasTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clicks the row, then runs the main looper for 200 ms so that the posted finish and result
     * work has run before the asserts.
     */
    private static void tap(ListView list, int row) {
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void theChildsIncomingRuleIsTickedAndTheChosenOneGoesBackToTheSettingsScreen() {
        String child = "tconfllamadasent0000000000000001";
        CallsTestSession.signInAndLink(context, "confllamadas@example.org", child);
        // With these two flags for this child, the picker is expected to tick row 1 (see the count
        // check below).
        Map<String, Object> rule = new HashMap<>();
        rule.put("cf/" + child + "/permitirllamadasent", 0);
        rule.put("cf/" + child + "/permitirtodoent", 1);
        CallsTestSession.store(rule);
        ActivityController<ConfActivity> conf = Robolectric.buildActivity(ConfActivity.class).setup();
        idle();
        // A null view is enough because the method only has to start the picker; it must use
        // request code 100, which ConfActivity later matches the result against.
        conf.get().abrirEntrantes(null);
        ShadowActivity.IntentForResult forResult = shadowOf(conf.get()).getNextStartedActivityForResult();
        assertEquals(100, forResult.requestCode);

        // The picker is built from the exact intent ConfActivity sent, so it gets the same extras
        // as in the app.
        ConfLlamadasEnt ent = Robolectric.buildActivity(ConfLlamadasEnt.class, forResult.intent).setup().get();
        ListView list = ent.findViewById(R.id.lista);
        // A count of 1 on an Elementos row is how the adapter marks the current rule.
        assertEquals(1, ((Elementos) list.getAdapter().getItem(1)).getCount());
        // codes do not follow the rows: the third row is rule 3
        tap(list, 2);
        assertTrue(ent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ent).getResultCode());
        // The default of -1 makes a missing "value" extra fail the check instead of passing by
        // chance.
        assertEquals(3, shadowOf(ent).getResultIntent().getIntExtra("value", -1));

        // ConfActivityTest takes the result on to the child's settings
        conf.pause().stop().destroy();
    }

    @Test
    public void theCurrentOutgoingRuleCannotBeChosenAgainAndRowsGiveTheirOwnRule() {
        // Nothing is stored for this child, so the screen starts from its default rule.
        CallsTestSession.signInAndLink(context, "confllamadassal@example.org", "tconfllamadassal0000000000000001");
        ConfLlamadasSal sal = Robolectric.buildActivity(ConfLlamadasSal.class).setup().get();
        ListView list = sal.findViewById(R.id.lista);
        // all calls allowed is the rule a child starts with
        tap(list, 0);
        // Tapping the ticked row neither finishes the screen nor disables the list.
        assertFalse(sal.isFinishing());
        assertTrue(list.isEnabled());
        tap(list, 3);
        // Row 3 answers with code 2, so rows and codes differ here as well.
        assertEquals(2, shadowOf(sal).getResultIntent().getIntExtra("value", -1));
    }
}
