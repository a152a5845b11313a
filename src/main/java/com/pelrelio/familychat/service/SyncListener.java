/*
 * Callbacks ChatDataSync fires after storing user data or on a cancelled watch.
 */
package com.pelrelio.familychat.service;

public interface SyncListener {
	public void onSyncUpdated();

	public void onSyncFailed();
}
