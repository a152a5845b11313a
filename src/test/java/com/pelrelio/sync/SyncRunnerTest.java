/*
 * Checks SyncRunner's typed reads from a DataSnapshot, and that run chooses between onSuccess and
 * onError depending on the network. The read test writes a node, captures its snapshot through a
 * value listener, and idles the main looper so the snapshot arrives. A read returns the stored
 * value in the default's type, or the default when the child is missing or holds another type.
 */
package com.pelrelio.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DataSnapshot snapshot;

    @Test
    public void readsGiveTheStoredValueOrTheDefault() {
        Map<String, Object> node = new HashMap<>();
        node.put("n", 5);
        node.put("s", "text");
        node.put("b", true);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("test/syncrunner");
        ref.setValue(node);
        // Keeps the latest snapshot in the field; it is set only once the looper is idled.
        ref.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { snapshot = s; }
            public void onCancelled(DatabaseError e) {}
        });
        shadowOf(Looper.getMainLooper()).idle();

        // The default picks the result type: from the stored 5, default 0 gives 5, 0L gives 5L and
        // "" gives "5".
        assertEquals(5, SyncRunner.readChild(snapshot, "n", 0));
        assertEquals(5L, SyncRunner.readChild(snapshot, "n", 0L));
        assertEquals("5", SyncRunner.readChild(snapshot, "n", ""));
        assertEquals(true, SyncRunner.readChild(snapshot, "b", false));
        // missing, or of another type
        assertEquals(7, SyncRunner.readChild(snapshot, "none", 7));
        // "s" holds text, so reads with an int or boolean default return that default: 3 and
        // false.
        assertEquals(3, SyncRunner.readChild(snapshot, "s", 3));
        assertEquals(false, SyncRunner.readChild(snapshot, "s", false));
        assertEquals("d", SyncRunner.readChild(snapshot, "none", "d"));
        // On the whole node, readValue returns the default "d"; on the child "s" it returns
        // "text".
        assertEquals("d", SyncRunner.readValue(snapshot, "d"));
        assertEquals("text", SyncRunner.readValue(snapshot.child("s"), "d"));
    }

    @Test
    public void runTakesTheErrorPathWithoutNetwork() {
        final StringBuilder calls = new StringBuilder();
        SyncCallback callback = new SyncCallback() {
            public boolean onError() { calls.append("error "); return false; }
            public void onSuccess() { calls.append("run "); }
        };
        // With the network state Robolectric starts with, run calls onSuccess; once the active
        // network is set to null, run calls onError.
        SyncRunner.run(context, callback);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SyncRunner.run(context, callback);
        // Each run is expected to call exactly one of the two methods, in the order the two runs
        // were made.
        assertEquals("run error ", calls.toString());
    }
}
