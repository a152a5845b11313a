/*
 * Gives the calls tests a shared starting state and access to the Firebase database. signInAndLink
 * registers the parent with one child, starts the session, links the device and selects it. store
 * and read write and read slash paths in the database. idle drains the main looper. Each step in
 * signInAndLink is followed by idle, so the next step sees the result of the one before.
 */
package com.pelrelio.parent.calls;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncManager;

import java.util.Map;

/**
 * The state the calls screens start from: a parent signed in, with the child's device linked and
 * selected, and the child's data in the stand-in database.
 */
public class CallsTestSession {

    public static void signInAndLink(Context context, String mail, String child) {
        // Every outcome is ignored; the tests rely on the idle calls that follow instead.
        ParentCloud.RegisterCallback done = new ParentCloud.RegisterCallback() {
            public void onRegistered() {}
            public void onCodeTaken() {}
            public void onInvalidInput() {}
            public void onQuotaReached() {}
            public void onCodeExpired() {}
            public void onUnknownError() {}
        };
        ParentCloud.registerUser(context, mail, "1234", child, done);
        idle();
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        idle();
        // The instance is not kept; only the work done by its constructor is needed.
        new SyncManager(context);
        ParentCloud.registerDevice(context, child, done);
        idle();
        new DeviceManager(context).selectDevice(child);
    }

    public static void store(Map<String, Object> updates) {
        // Path keys update single entries and leave their siblings alone, unless a key names a
        // whole node.
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        // Idle runs the database callbacks before the caller makes its assertions.
        idle();
    }

    public static Object read(String path) {
        // Returns the value at a slash-separated path; the tests compare it with true or with
        // null.
        return FirebaseDatabase.getInstance().read(path);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
