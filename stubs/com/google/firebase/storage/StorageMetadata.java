package com.google.firebase.storage;

/** Stand-in for Firebase Storage's StorageMetadata: when the object was last written. */
public class StorageMetadata {
    private final long updated;

    StorageMetadata(long updated) {
        this.updated = updated;
    }

    public long getUpdatedTimeMillis() {
        return updated;
    }
}
