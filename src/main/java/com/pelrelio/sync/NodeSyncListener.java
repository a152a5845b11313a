package com.pelrelio.sync;

/**
 * told by the per-child syncers of com.pelrelio.sync what happens to the node they watch or write
 */
public interface NodeSyncListener {
    /** a write is about to go out */
    void onSaveStarted();

    /** a new snapshot was stored in the settings */
    void onDataChanged();

    /** a write ended, whether it succeeded or failed */
    void onSaveFinished();

    /** the database listener was cancelled */
    void onSyncCancelled();
}
