package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database's DatabaseReference: a path of the in-memory tree of
 * FirebaseDatabase that can be written.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(db, FirebaseDatabase.join(path, child));
    }

    /** a new unique, time-ordered child; nothing is written */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    /** the last segment, null for the root */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return db.update(path, Collections.singletonMap("", value));
    }

    /** paths relative to this reference; a null value deletes */
    public Task<Void> updateChildren(Map<String, Object> values) {
        return db.update(path, values);
    }
}
