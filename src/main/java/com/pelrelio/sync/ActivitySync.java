/*
 * Mirrors each watched child's notification node into a local NotificationStore and writes new
 * notifications back to the database. setChildren and startListening attach one shared value
 * listener to a reference per child id, held in refs. Each snapshot is copied entry by entry into
 * the store, and expired entries are deleted remotely. Registered listeners then get
 * onDataChanged. addNotification brackets its asynchronous write with onSaveStarted and
 * onSaveFinished. startListening sets appContext before attaching any reference, so the snapshot
 * handler always has a context to open the store with.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * keeps one database listener per child id and passes every change on to the registered
 * NodeSyncListener objects; all state is static and shared by the whole process
 */
public class ActivitySync {
    /**
     * Guarded by synchronizing on itself in register, unregister and each notify method; listeners
     * are called in registration order.
     */
    private static Vector<NodeSyncListener> listeners = new Vector<NodeSyncListener>();
    
    /**
     * Maps a child id to the reference the shared listener is attached to; an id present here
     * means that child is being watched.
     */
    private static HashMap<String, com.google.firebase.database.DatabaseReference> refs = new HashMap<String, com.google.firebase.database.DatabaseReference>();
    private static Context appContext = null;
    
    /**
     * This one instance serves every child reference, so onDataChange must recover which child it
     * is from the snapshot key, not from captured state.
     */
    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {
                ArrayList<String> oldentries = new ArrayList<String>();
                
                // Taken as the child id, which only holds if notificationRef(childId) points at a
                // node named by that same id.
                String childId = dataSnapshot.getKey();
                NotificationStore store = new NotificationStore(ActivitySync.appContext, childId);
                store.open();
                for(com.google.firebase.database.DataSnapshot child: dataSnapshot.getChildren()){
                    String key = child.getKey();

                    long time = SyncRunner.readChild(child, "ti", 0L);
                    int action = SyncRunner.readChild(child, "ac", 0);
                    String publisher = SyncRunner.readChild(child, "pu", "");
                    String message = SyncRunner.readChild(child, "ms", "");

                    // An entry that isExpired reports is kept out of the store and queued for
                    // deletion from the database instead.
                    if (!NotificationStore.isExpired(time))
                        store.add(key, time, action, publisher, message);
                    else
                        oldentries.add(key);
                    
                }

                // expired entries are deleted from the database
                if (oldentries.size() > 0)
                    ActivitySync.removeEntries(childId, oldentries);

                ActivitySync.notifyDataChanged();
            } catch (Exception e) {
                // Listeners are told of a change even when reading the snapshot fails, so a screen
                // waiting on onDataChanged still gets its callback.
                ActivitySync.notifyDataChanged();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                ActivitySync.handleCancelled();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Makes refs hold exactly the ids in childIds; for example, refs {a, b} with childIds [b, c]
     * stops a, leaves b attached and starts c.
     */
    public static void setChildren(Context context, ArrayList<String> childIds) {
        // stale ids are collected first and removed afterwards, because stopListening removes
        // from refs and doing that while iterating its entry set would throw
        // ConcurrentModificationException
        ArrayList<String> removelist = new ArrayList<String>();
        Iterator<Map.Entry<String, com.google.firebase.database.DatabaseReference>> it = refs.entrySet().iterator();
        while (it.hasNext()) {
            String childId = it.next().getKey();
            if (childIds.indexOf(childId) < 0)
                removelist.add(childId);
        }

        for(String childId: removelist)
            stopListening(childId);

        // a duplicate in childIds is skipped once its first occurrence is in refs; an empty list
        // stops every child
        for(String childId: childIds) {
            if (!refs.containsKey(childId))
                startListening(context, childId);
        }
    }
    
    /**
     * Does nothing for an id already in refs, so repeated calls never attach the listener twice to
     * one child; any exception is swallowed.
     */
    public static void startListening(Context context, String childId) {
        try {
            SyncRunner.init(context);
            appContext = context.getApplicationContext();
            if (!refs.containsKey(childId)) {
                com.google.firebase.database.DatabaseReference ref = DatabasePaths.notificationRef(childId);
                // The listener is attached before the id goes into refs; appContext has already
                // been set above, so the first snapshot can use it.
                ref.addValueEventListener(listener);
                refs.put(childId, ref);
            }
        }
        catch(Exception ex) {
        }
    }
    
    public static void unregister(NodeSyncListener nodeListener) {
        try {
            synchronized(listeners) {
                listeners.remove(nodeListener);
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Adds nodeListener once. A new listener waits for the next snapshot, while one already
     * registered is called back at once when firstLoad is true.
     */
    public static void register(Context context, boolean firstLoad, NodeSyncListener nodeListener) {
        try {
            SyncRunner.init(context);
            appContext = context.getApplicationContext();
            synchronized(listeners) {
                if (!listeners.contains(nodeListener))
                    listeners.addElement(nodeListener);
                else if (firstLoad)
                    nodeListener.onDataChanged();
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Detaches the shared listener from this child's reference only; other children keep receiving
     * snapshots.
     */
    public static void stopListening(String childId) {
        try {
            if (refs.containsKey(childId)) {
                refs.get(childId).removeEventListener(listener);
                refs.remove(childId);
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Writes one notification under a fresh push id as a multi-path update whose keys are
     * root-relative paths such as notificationPath(childId) + pushId + "/ti", so notificationPath
     * must end with a slash. ServerValue.TIMESTAMP is replaced by the server's time in
     * milliseconds. Every onSaveStarted here is followed by exactly one onSaveFinished, from the
     * success, failure or catch path.
     */
    public static void addNotification(String childId, int action, String publisher, String message) {
        try {
            notifySaveStarted();
            final com.google.firebase.database.DatabaseReference mainref = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
            // push().getKey() only generates a unique, time-ordered key on the client; nothing is
            // written until updateChildren.
            String pushId = mainref.push().getKey();
            final String path = DatabasePaths.notificationPath(childId) + pushId + "/";

            Map<String,Object> notification = new HashMap<String, Object>();
            notification.put(path + "ti", com.google.firebase.database.ServerValue.TIMESTAMP);
            notification.put(path + "ac", action);
            notification.put(path + "pu", publisher);
            notification.put(path + "ms", message);

            Task<Void> task = mainref.updateChildren(notification);

            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.notifySaveFinished();
                }
            });
            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ActivitySync.notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();
        }
    }

    /**
     * A null value in updateChildren deletes that path, so all expired keys go in one request. The
     * result is not awaited and no save notifications are sent.
     */
    private static void removeEntries(String childId, ArrayList<String> oldentries) {
        try {
            Map<String,Object> updates = new HashMap<String, Object>();
            for(String x: oldentries)
                updates.put(DatabasePaths.notificationPath(childId) + x, null);

            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        }
        catch(Exception ex) {
        }
    }
    
    /**
     * Package-private entry point for the listener's onCancelled; a cancellation on any child
     * reference reaches every listener.
     */
    static void handleCancelled() {
        notifyCancelled();
    }
    
    private static void notifySaveStarted() {
        try {
            synchronized(listeners) {
                // The lock is held while listeners run, so register and unregister on other
                // threads wait. An exception from one listener is swallowed and the remaining
                // listeners are not called.
                Enumeration<NodeSyncListener> it = listeners.elements();
                while (it.hasMoreElements())
                    it.nextElement().onSaveStarted();
            }
        }
        catch(Exception ex) {
        }
    }
    
    private static void notifyDataChanged() {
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
    
    private static void notifySaveFinished() {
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
    
    private static void notifyCancelled() {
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
