/*
 * Keeps the schedule node of one key in AppSettings as a planner list, and writes schedule
 * changes. One listener follows scheduleRef(currentKey), and each snapshot's children are saved as
 * strings under that key. removeEntries and applyUpdates send a multi-path update and log action 8
 * through ActivitySync on success. They pair onSaveStarted with onSaveFinished before reporting to
 * a SimpleCallback. apKey, liKey and muKey build day and hour keys with different prefixes.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PolicySync {
    private static Vector<NodeSyncListener> listeners = new Vector<NodeSyncListener>();
    
    private static com.google.firebase.database.DatabaseReference ref = null;
    private static Context appContext = null;
    /**
     * Reset to "" when the last listener leaves, so the next register with a non-empty key counts
     * as a key change.
     */
    private static String currentKey = "";
    
    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {
                com.pelrelio.parent.AppSettings settings = com.pelrelio.parent.AppSettings.getInstance(appContext);
                // The snapshot key decides which key's list is saved, so scheduleRef(key) must end
                // at a node named by key.
                String key = dataSnapshot.getKey();
                
                ArrayList<String> plannerList = new ArrayList<String>();
                if (dataSnapshot.getValue() != null) {
                    for(com.google.firebase.database.DataSnapshot child: dataSnapshot.getChildren()){
                        String time = child.getKey();
                        // A child that fails to read is skipped alone; the other children still go
                        // into the list.
                        try {
                            String limit = SyncRunner.readValue(child, "");
                            // stored as "<time>@@@@<limit>"
                            if (!limit.equals(""))
                                plannerList.add(time + "@@@@" + limit);
                        } catch (Exception e) {
                        }
                    }
                }
                
                // An empty list is saved when the node is absent.
                settings.savePlannerList(key, plannerList);
                PolicySync.notifyDataChanged();
            } catch (Exception e) {
                PolicySync.notifyDataChanged();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                PolicySync.handleCancelled();
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Same switching as in the other keyed classes: a new key detaches the old reference first.
     * When the reference already exists and firstLoad is true, nodeListener is called back at
     * once.
     */
    public static void register(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        try {
            SyncRunner.init(context);
            appContext = context.getApplicationContext();
            synchronized(listeners) {
                if (!currentKey.equals(key)) {
                    if (ref != null) {
                        ref.removeEventListener(listener);
                        ref = null;
                    }

                    currentKey = key;
                }

                if (!listeners.contains(nodeListener))
                    listeners.addElement(nodeListener);

                if (ref == null) {
                    ref = DatabasePaths.scheduleRef(currentKey);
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

    /**
     * Deletes each entry key under schedulePath(key) with null values in one update. callback is
     * called with no null check, so it must be non-null. On success the order is activity
     * notification, then onSaveFinished, then callback.onSuccess.
     */
    public static void removeEntries(String key, ArrayList<String> entryKeys, final ParentCloud.SimpleCallback callback) {
        try {
            notifySaveStarted();

            Map<String,Object> updates = new HashMap<String, Object>();
            for(String entryKey: entryKeys)
                updates.put(DatabasePaths.schedulePath(key) + entryKey, null);

            Task<Void> task = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);
            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(key, 8, SessionStore.getUserId(), "");
                    notifySaveFinished();
                    callback.onSuccess();
                }
            });
            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                    callback.onFailure();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();
            callback.onFailure();
        }
    }
    
    /**
     * When the last listener leaves, the reference is detached and currentKey cleared, so no stale
     * key is reused later.
     */
    public static void unregister(NodeSyncListener nodeListener) {
        try {
            synchronized(listeners) {
                listeners.remove(nodeListener);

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
    
    static void handleCancelled() {
        notifyCancelled();
    }

    /**
     * For example, apKey(3, 7) gives "ap_3_07" and apKey(3, 17) gives "ap_3_17": the day is not
     * padded and the hour gets at least two digits.
     */
    public static String apKey(int day, int hour) {
        return "ap_" + String.format("%d", day) + "_" + String.format("%02d", hour);
    }

    /**
     * Same layout as apKey with the prefix "li_".
     */
    public static String liKey(int day, int hour) {
        return "li_" + String.format("%d", day) + "_" + String.format("%02d", hour);
    }

    /**
     * Same layout as apKey with the prefix "mu_".
     */
    public static String muKey(int day, int hour) {
        return "mu_" + String.format("%d", day) + "_" + String.format("%02d", hour);
    }

    /**
     * Sends a caller-built map of root-relative paths as one update. childId only selects where
     * the action 8 notification goes, and a null callback is allowed.
     */
    public static void applyUpdates(String childId, Map<String,Object> updates, final ParentCloud.SimpleCallback callback) {
        try {
            notifySaveStarted();
            Task<Void> task = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);

            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(childId, 8, SessionStore.getUserId(), "");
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
                        callback.onFailure();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();

            if (callback != null)
                callback.onFailure();
        }
    }
    
    private static void notifySaveStarted() {
        try {
            synchronized(listeners) {
                // The lock is held while listeners run; an exception from one listener is
                // swallowed and the rest are skipped.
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
