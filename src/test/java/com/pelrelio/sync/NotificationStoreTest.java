/*
 * Checks that ActivitySync, once listening starts, deletes notification entries older than
 * NotificationStore.MAX_AGE from the database. The test also checks that those entries are kept
 * out of the copy stored in AppSettings. An expired entry and a fresh one are written first, and
 * the assertions run after the main looper is idled.
 */
package com.pelrelio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.parent.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String child = "tnotificationstore00000000000001";

    @Test
    public void expiredEntriesAreDeletedAndNotStored() {
        String path = DatabasePaths.notificationPath(child);
        Map<String, Object> feed = new HashMap<>();
        // 1000 ms past MAX_AGE, so the entry is just over the age limit.
        feed.put(path + "old/ti", System.currentTimeMillis() - NotificationStore.MAX_AGE - 1000);
        feed.put(path + "old/ac", 8);
        feed.put(path + "old/pu", "someone");
        // The keys hold full paths, so the entry is written from the database root.
        FirebaseDatabase.getInstance().getReference().updateChildren(feed);
        // A fresh entry with action 7; it is the one expected to survive.
        ActivitySync.addNotification(child, 7, "someone", "");
        ActivitySync.startListening(context, child);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(FirebaseDatabase.getInstance().read(path + "old"));
        // After the expired entry is deleted, exactly one child is left under the path: the fresh
        // one.
        assertEquals(1, ((Map<?, ?>) FirebaseDatabase.getInstance().read(path)).size());
        String stored = AppSettings.getInstance(context).getHijoNotif(child);
        assertFalse(stored.contains("\"old\""));
        assertTrue(stored.contains("\"action\":7"));
        // Stops the listener so it doesn't act on data that later tests write.
        ActivitySync.stopListening(child);
    }
}
