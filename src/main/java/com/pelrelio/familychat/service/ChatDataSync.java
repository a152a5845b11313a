/*
 * Keeps one Firebase value listener per other user under my/{uid}/, registered in activeRefs, and
 * copies each snapshot's fields into ChatDatabase before telling every SyncListener. A single
 * ValueEventListener instance is shared by all watched references, and the snapshot key tells
 * which user changed. syncWatchedUsers reconciles the watched set with a given list, while
 * startWatching and stopWatching adjust single users. appContext is set by addSyncListener or
 * startWatching before any registration, since the listener opens the database with it.
 */
package com.pelrelio.familychat.service;

import android.content.Context;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncRunner;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * @description Watches other users' "my/{uid}/" nodes in Firebase, stores their
 * values in the ChatDatabase and notifies registered SyncListeners.
 */
public class ChatDataSync {
	private static Context appContext;
	private static Vector<SyncListener> syncListeners = new Vector<SyncListener>();

	private static ValueEventListener valueListener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			try {
				ChatDatabase db = ChatDatabase.getInstance(appContext);

				String userId = dataSnapshot.getKey();
				Object value = dataSnapshot.getValue();
				String displayName = value != null ? SyncRunner.readChild(dataSnapshot, "na", "") : "";

				int keyIndex = 0;
				long onlineStatus = 0L;
				boolean chatBlocked = false;

				// When the node is absent, name and key index are reset, blocked becomes false and
				// online status 0, so the user's row is cleared rather than left with old values.
				if (value != null) {
					keyIndex = SyncRunner.readChild(dataSnapshot, "ki", 0);
					chatBlocked = SyncRunner.readChild(dataSnapshot, "cs", false);
					onlineStatus = SyncRunner.readChild(dataSnapshot, "on", 0L);
					db.setDisplayName(userId, displayName);
					db.setKeyIndex(userId, keyIndex);
				} else {
					db.setDisplayName(userId, "");
					db.setKeyIndex(userId, 0);
				}

				db.setChatBlocked(userId, chatBlocked);
				db.setOnlineStatus(userId, onlineStatus);

				notifySyncUpdated();

			} catch (Exception e) {
				// Listeners are still notified when reading or storing fails part way.
				notifySyncUpdated();
			}
		}

		@Override
		public void onCancelled(DatabaseError error) {
			try {
				onWatchCancelled();
			} catch (Exception e) {
			}
		}
	};

	public static void addSyncListener(Context c, SyncListener l) {
		try {
			SyncRunner.init(c);
			appContext = c.getApplicationContext();
			synchronized (syncListeners) {
				if (!syncListeners.contains(l)) {
					syncListeners.addElement(l);
				}
			}
		} catch (Exception e) {
		}
	}

	public static void startWatching(Context c, String oppId) {
		try {
			SyncRunner.init(c);
			appContext = c.getApplicationContext();
			// The current user is never watched, and a user already in activeRefs keeps its single
			// registration, so repeated calls never attach the shared listener twice.
			if (oppId.equals(SessionStore.getUserId()))
				return;
			if (activeRefs.containsKey(oppId))
				return;
			DatabaseReference ref = FirebasePaths.userRootRef(oppId);
			ref.addValueEventListener(valueListener);
			activeRefs.put(oppId, ref);
		} catch (Exception e) {
		}
	}

	private static HashMap<String, DatabaseReference> activeRefs
			= new HashMap<String, DatabaseReference>();

	public static void syncWatchedUsers(Context c, ArrayList<String> usersList) {

		// Removals are collected first and applied after the loop, because stopWatching removes
		// from activeRefs and doing that during the entry-set iteration would break the iterator.
		// Example: watching a and b with list [b, c] stops a and starts c.
		ArrayList<String> toRemove = new ArrayList<String>();
		Iterator<Map.Entry<String, DatabaseReference>> it
				= activeRefs.entrySet().iterator();
		while (it.hasNext()) {
			String oppId = it.next().getKey();
			if (usersList.indexOf(oppId) < 0) toRemove.add(oppId);
		}

		for (String oppId : toRemove) {
			stopWatching(oppId);
		}

		for (String oppId : usersList) {
			if (!oppId.equals(SessionStore.getUserId()) && !activeRefs.containsKey(oppId)) {
				startWatching(c, oppId);
			}
		}
	}

	public static void removeSyncListener(SyncListener l) {
		try {
			synchronized (syncListeners) {
				syncListeners.remove(l);
			}
		} catch (Exception e) {
		}
	}

	public static void stopWatching(String oppId) {

		try {
			if (activeRefs.containsKey(oppId)) {
				// Only this reference loses the shared listener; other watched users keep
				// receiving updates.
				activeRefs.get(oppId).removeEventListener(valueListener);
				activeRefs.remove(oppId);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A cancelled watch reaches every listener as onSyncFailed; the reference stays in activeRefs.
	 */
	static void onWatchCancelled() {
		notifySyncFailed();
	}

	private static void notifySyncUpdated() {
		try {
			synchronized (syncListeners) {
				Enumeration<SyncListener> enumeration = syncListeners.elements();
				while (enumeration.hasMoreElements()) {
					SyncListener l = enumeration.nextElement();
					l.onSyncUpdated();
				}
			}
		} catch (Exception e) {
		}
	}

	private static void notifySyncFailed() {
		try {
			synchronized (syncListeners) {
				Enumeration<SyncListener> enumeration = syncListeners.elements();
				while (enumeration.hasMoreElements()) {
					SyncListener l = enumeration.nextElement();
					l.onSyncFailed();
				}
			}
		} catch (Exception e) {
		}
	}
}
