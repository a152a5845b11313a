/*
 * Callback pair for when a connection is gained or lost.
 */
package com.pelrelio.sync;

public interface ConnectionListener {
    void onConnected();
    void onDisconnected();
}
