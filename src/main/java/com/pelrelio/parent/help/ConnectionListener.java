/*
 * Receives connectivity changes: NetworkMonitor calls onConnectionChanged on every registered
 * listener, passing true when an active network is connected and false otherwise.
 */
package com.pelrelio.parent.help;

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------

public interface ConnectionListener {

    void onConnectionChanged(boolean connected);
}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
