/*
 * Takes ParentCloud's calls through one scenario with two accounts and one child device, checking
 * which callback each outcome reaches. Answers implements all three callback interfaces and logs
 * one word per outcome. answer() idles the main looper, then returns and clears the log, so each
 * assertion sees only the word from the call just made. Steps depend on order, because registered
 * accounts, the session started by signIn and the device links all carry over from one step to the
 * next.
 */
package com.pelrelio.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelrelio.parent.DurationOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParentCloudTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tparentcloud00000000000000000001";
    private final StringBuilder log = new StringBuilder();
    private ArrayList<ParentData> parents;

    private class Answers implements ParentCloud.RegisterCallback, ParentCloud.SimpleCallback, ParentCloud.ParentListCallback {
        public void onRegistered() { log.append("registered"); }
        public void onCodeTaken() { log.append("taken"); }
        public void onInvalidInput() { log.append("invalid"); }
        /**
         * onQuotaReached logs "exists", which the repeated registrations below expect.
         */
        public void onQuotaReached() { log.append("exists"); }
        public void onCodeExpired() { log.append("expired"); }
        public void onUnknownError() { log.append("unknown"); }
        public void onSuccess() { log.append("ok"); }
        public void onFailure() { log.append("failed"); }
        public void onParentsLoaded(ArrayList<ParentData> list) { parents = list; log.append("list"); }
    }

    private final Answers answers = new Answers();

    /**
     * Idling first delivers the queued answer; clearing keeps words from earlier calls out of the
     * next result.
     */
    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        String text = log.toString();
        log.setLength(0);
        return text;
    }

    /**
     * Idles so the new session is in place before the next ParentCloud call.
     */
    private void signIn(String mail, String pin) {
        SessionStore.start(context, mail, DurationOptions.build(mail, pin));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFunctionAnswersFromItsArgumentsAndTheStoredData() {
        // A mail of "bad" gets onInvalidInput; registering the same mail again gets
        // onQuotaReached.
        ParentCloud.registerUser(context, "bad", "1234", child, answers);
        assertEquals("invalid", answer());
        ParentCloud.registerUser(context, "ana@example.org", "1234", child, answers);
        assertEquals("registered", answer());
        ParentCloud.registerUser(context, "ana@example.org", "1234", child, answers);
        assertEquals("exists", answer());
        ParentCloud.registerUser(context, "ben@example.org", "5678", child, answers);
        assertEquals("registered", answer());

        signIn("ana@example.org", "1234");
        // The short id "t123" is refused as invalid, while the child id is accepted once and
        // reported as existing the second time.
        ParentCloud.registerDevice(context, "t123", answers);
        assertEquals("invalid", answer());
        ParentCloud.registerDevice(context, child, answers);
        assertEquals("registered", answer());
        ParentCloud.registerDevice(context, child, answers);
        assertEquals("exists", answer());

        // the admin closes the child to other parents
        DatabasePaths.settingsRef(child).child("le").setValue(false);
        // With "le" set to false on the child's settings, ben's link is refused as taken. Listing
        // parents, changing admin, unlinking and changing the pin then all fail for ben.
        signIn("ben@example.org", "5678");
        ParentCloud.registerDevice(context, child, answers);
        assertEquals("taken", answer());
        ParentCloud.listParents(context, child, answers);
        assertEquals("failed", answer());
        ParentCloud.changeAdmin(context, child, SessionStore.getUserId(), answers);
        assertEquals("failed", answer());
        ParentCloud.unlinkDevice(context, child, false, "", false, false, answers);
        assertEquals("failed", answer());
        ParentCloud.changePin(context, "12", answers);
        assertEquals("failed", answer());

        signIn("ana@example.org", "1234");
        ParentCloud.listParents(context, child, answers);
        assertEquals("list", answer());
        // Only ana is listed, with admin 1, because ben's link was refused.
        assertEquals(1, parents.size());
        assertEquals("ana@example.org", parents.get(0).email);
        assertEquals(1, parents.get(0).admin);
        // As admin, ana can pass the admin role to her own uid.
        ParentCloud.changeAdmin(context, child, SessionStore.getUserId(), answers);
        assertEquals("ok", answer());
        ParentCloud.changePin(context, "4321", answers);
        assertEquals("ok", answer());
        // Signing in again with the new pin 4321 gives a session on ana's account.
        signIn("ana@example.org", "4321");
        assertEquals("ana@example.org", SessionStore.getAccount());

        // recoverPin succeeds for a registered mail and fails for an unknown one.
        ParentCloud.recoverPin(context, "ana@example.org", answers);
        assertEquals("ok", answer());
        ParentCloud.recoverPin(context, "nobody@example.org", answers);
        assertEquals("failed", answer());

        // removing every parent retires the code
        ParentCloud.unlinkDevice(context, child, true, "", false, false, answers);
        assertEquals("ok", answer());
        // After the unlink, the same child id is answered with onCodeExpired.
        ParentCloud.registerDevice(context, child, answers);
        assertEquals("expired", answer());
        SessionStore.deactivate();
    }
}
