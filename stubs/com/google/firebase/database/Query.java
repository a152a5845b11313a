package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database's Query: a watched path of the in-memory tree of
 * FirebaseDatabase.
 */
public class Query {
    final FirebaseDatabase db;
    final String path;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.watch(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unwatch(path, listener);
    }

    /** the tree is local, so it is always in sync */
    public void keepSynced(boolean keep) {
    }
}
