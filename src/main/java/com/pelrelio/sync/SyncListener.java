/*
 * Receivers of online-state changes and data refreshes from the sync layer.
 */
package com.pelrelio.sync;

public interface SyncListener {
    void onConnectionChanged(boolean online);
    void onRefresh();
}
