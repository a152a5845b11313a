package com.pelrelio.sync;

/**
 * the action SyncRunner runs once the session and the network are ready, and the error path taken
 * when they are not
 */
public interface SyncCallback {
    /** the action could not run; the return value is not used by SyncRunner */
    boolean onError();

    /** the action itself */
    void onSuccess();
}
