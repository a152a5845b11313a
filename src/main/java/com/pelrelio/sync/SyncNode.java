/*
 * Shares one live database listener among several NodeSyncListener objects for a single child key
 * at a time, and writes multi-path updates for its subclass. register attaches the reference from
 * ref(key) once and reuses it for later listeners, switching it when a different key arrives.
 * unregister detaches it when the last listener leaves. Each snapshot goes to the subclass's
 * onData to be stored in AppSettings, and then every listener gets onDataChanged. write brackets
 * each update with onSaveStarted and onSaveFinished for all listeners.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * watches one child's node for a set of NodeSyncListener, the way PolicySync and ContactSync do;
 * each per-node syncer holds one and reads the snapshots in onData
 */
abstract class SyncNode {
    /**
     * Listeners in registration order; the contains() checks keep each one in once, and the Vector
     * is also the lock for register, unregister and the notify passes.
     */
    private Vector<NodeSyncListener> listeners = new Vector<NodeSyncListener>();

    /**
     * Null while nothing is attached; register uses this to decide whether to attach a fresh
     * reference.
     */
    private com.google.firebase.database.DatabaseReference ref = null;
    /**
     * The application context rather than the caller's, so AppSettings lookups in onDataChange
     * don't hold on to an activity.
     */
    Context appContext = null;
    /**
     * empty means no key is being watched
     */
    private String currentKey = "";

    /**
     * One shared instance, so removeEventListener receives the same object that
     * addValueEventListener was given.
     */
    final com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {
                // A failure while storing the snapshot is dropped, and listeners are still told
                // that the data changed.
                onData(com.pelrelio.parent.AppSettings.getInstance(appContext), dataSnapshot.getKey(), dataSnapshot);
            } catch (Exception e) {
            }
            notifyDataChanged();
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            // Any cancellation of the watch reaches every listener as onSyncCancelled.
            notifyCancelled();
        }
    };

    /** the watched node of this child */
    abstract com.google.firebase.database.DatabaseReference ref(String key);

    /** stores what the snapshot of the child "key" holds */
    abstract void onData(com.pelrelio.parent.AppSettings settings, String key, com.google.firebase.database.DataSnapshot dataSnapshot);

    /** adds a listener without watching a node of its own (ActivationSettings watches several) */
    void addListener(Context context, NodeSyncListener nodeListener) {
        // init runs before any reference is built, so the database is set up first.
        SyncRunner.init(context);
        appContext = context.getApplicationContext();
        if (!listeners.contains(nodeListener))
            listeners.addElement(nodeListener);
    }

    /**
     * Example: A registers on k1, then B registers on k2. The k1 reference is detached and k2 is
     * attached, and both A and B then receive k2's snapshots.
     */
    void register(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        try {
            SyncRunner.init(context);
            appContext = context.getApplicationContext();
            synchronized(listeners) {
                // a different key detaches the old reference but keeps every registered listener
                if (!currentKey.equals(key)) {
                    if (ref != null) {
                        ref.removeEventListener(listener);
                        ref = null;
                    }
                    currentKey = key;
                }

                if (!listeners.contains(nodeListener))
                    listeners.addElement(nodeListener);

                // a fresh reference delivers onDataChanged with its first snapshot
                if (ref == null) {
                    // A value listener is sent the current data on attach, so new listeners get
                    // their first onDataChanged through it. keepSynced keeps a local copy of the
                    // node up to date.
                    ref = ref(currentKey);
                    ref.addValueEventListener(listener);
                    ref.keepSynced(true);
                }
                else if (firstLoad)
                    nodeListener.onDataChanged();
            }
        }
        catch(Exception ex) {
        }
    }

    void unregister(NodeSyncListener nodeListener) {
        try {
            synchronized(listeners) {
                listeners.remove(nodeListener);

                // The reference is detached only when the last listener leaves. Resetting
                // currentKey to empty makes the next register attach, whatever its key.
                if (listeners.size() == 0 && ref != null) {
                    ref.removeEventListener(listener);
                    ref = null;
                    currentKey = "";
                }
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * applies full paths from the root; on success an activity entry with this action is
     * recorded (none for 0) and the callback's onSuccess runs, on failure its onError; callback
     * may be null
     */
    void write(final String childId, Map<String,Object> updates, final int action, final SyncCallback callback) {
        try {
            notifySaveStarted();
            // The paths are full from the database root, so one updateChildren call can touch
            // several nodes.
            Task<Void> task = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);

            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    // The activity entry is written before listeners hear that the save finished.
                    if (action != 0)
                        ActivitySync.addNotification(childId, action, SessionStore.getUserId(), "");
                    notifySaveFinished();
                    if (callback != null)
                        callback.onSuccess();
                }
            });
            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                    if (callback != null)
                        callback.onError();
                }
            });
        }
        catch(Exception ex) {
            // Reached when the update can't even be started; listeners still get an onSaveFinished
            // to match the onSaveStarted above.
            notifySaveFinished();
            if (callback != null)
                callback.onError();
        }
    }

    private void notifySaveStarted() {
        try {
            synchronized(listeners) {
                // A listener that throws ends the pass, so the listeners after it miss this event;
                // the same holds in each notify method.
                Enumeration<NodeSyncListener> it = listeners.elements();
                while (it.hasMoreElements())
                    it.nextElement().onSaveStarted();
            }
        }
        catch(Exception ex) {
        }
    }

    void notifyDataChanged() {
        try {
            synchronized(listeners) {
                Enumeration<NodeSyncListener> it = listeners.elements();
                while (it.hasMoreElements())
                    it.nextElement().onDataChanged();
            }
        }
        catch(Exception ex) {
        }
    }

    private void notifySaveFinished() {
        try {
            synchronized(listeners) {
                Enumeration<NodeSyncListener> it = listeners.elements();
                while (it.hasMoreElements())
                    it.nextElement().onSaveFinished();
            }
        }
        catch(Exception ex) {
        }
    }

    private void notifyCancelled() {
        try {
            synchronized(listeners) {
                Enumeration<NodeSyncListener> it = listeners.elements();
                while (it.hasMoreElements())
                    it.nextElement().onSyncCancelled();
            }
        }
        catch(Exception ex) {
        }
    }
}
