/*
 * Copies six string fields of one node (e1, e2, e3, ph, pe, pp) into AppSettings and writes single
 * fields back. One value listener follows the sos reference of currentKey. register switches it
 * when a different key arrives, and unregister drops it once no listeners remain. Each snapshot is
 * stored field by field before listeners get onDataChanged. Each save method sets one child, then
 * on success logs an activity notification with action 7 through ActivitySync; onSaveStarted and
 * onSaveFinished bracket the work. putEmail1 and removeContacts only fill a caller's update map.
 */
package com.pelrelio.sync;

import android.content.Context;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class ContactSync {
    /**
     * Guarded by synchronizing on itself; register also changes ref and currentKey under this
     * lock.
     */
    private static Vector<NodeSyncListener> listeners = new Vector<NodeSyncListener>();
    
    /**
     * The one reference being watched, or null when detached; while non-null it is the sos
     * reference of currentKey.
     */
    private static com.google.firebase.database.DatabaseReference ref = null;
    private static Context appContext = null;
    /**
     * A register call with a key different from this one detaches the old reference before the new
     * key is stored.
     */
    private static String currentKey = "";
    
    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {
                // register sets appContext before attaching the listener, so it is non-null by the
                // time a snapshot arrives.
                com.pelrelio.parent.AppSettings appSettings = com.pelrelio.parent.AppSettings.getInstance(appContext.getApplicationContext());
                String key = dataSnapshot.getKey();
                
                // An absent or deleted node leaves the stored fields as they were, yet listeners
                // are still notified below.
                if (dataSnapshot.getValue() != null) {
                    String em1 = SyncRunner.readChild(dataSnapshot, "e1", "");
                    String em2 = SyncRunner.readChild(dataSnapshot, "e2", "");
                    String em3 = SyncRunner.readChild(dataSnapshot, "e3", "");
                    String phone = SyncRunner.readChild(dataSnapshot, "ph", "");
                    String emergencyPhone = SyncRunner.readChild(dataSnapshot, "pe", "");
                    String parentPhone = SyncRunner.readChild(dataSnapshot, "pp", "");

                    appSettings.setTlfnoEmergencias(key, emergencyPhone);
                    appSettings.setTlfno(key, phone);

                    appSettings.setCorreo1(key, em1);
                    appSettings.setCorreo2(key, em2);
                    appSettings.setCorreo3(key, em3);
                    appSettings.setTlfnoParentNew(key, parentPhone);
                }

                ContactSync.notifyDataChanged();
            } catch (Exception e) {
                ContactSync.notifyDataChanged();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                ContactSync.handleCancelled();
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * For example, after register(k1), a call with k2 detaches the k1 reference and attaches
     * sosRef(k2). Listeners registered under k1 stay in the list and now hear about k2.
     * keepSynced(true) keeps the local cache of that node current. When the reference already
     * exists and firstLoad is true, nodeListener is called back at once, new or not, because no
     * fresh first snapshot will come.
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
                    ref = DatabasePaths.sosRef(currentKey);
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
     * Only adds a delete entry (null value) for the whole node of key to the caller's map; nothing
     * is sent until the caller passes the map to updateChildren.
     */
    public static void removeContacts(String key, Map<String,Object> updates) {
        updates.put(DatabasePaths.sosPath(key), null);
    }
    
    /**
     * The last listener to leave detaches the reference. currentKey is kept, so a later register
     * with the same key re-attaches to the same node.
     */
    public static void unregister(NodeSyncListener nodeListener) {
        try {
            synchronized(listeners) {
                listeners.remove(nodeListener);

                if (listeners.size() == 0 && ref != null) {
                    ref.removeEventListener(listener);
                    ref = null;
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
     * Stages e1 at sosPath(key) + "e1", so sosPath must end with a slash; nothing is written here.
     */
    public static void putEmail1(Map<String,Object> updates, String key, String em1) {
        updates.put(DatabasePaths.sosPath(key) + "e1", em1);
    }

    /**
     * Sets e1 alone with setValue. On success it logs action 7 through
     * ActivitySync.addNotification and then sends onSaveFinished without waiting for that
     * notification's own write.
     */
    public static void saveEmail1(final String childId, String em1) {
        try {
            notifySaveStarted();
            DatabasePaths.sosRef(childId).child("e1").setValue(em1)
            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(childId, 7, SessionStore.getUserId(), "");
                    notifySaveFinished();
                }
            })
            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            // Reached when building the request throws; it still sends onSaveFinished so the
            // onSaveStarted above stays paired.
            notifySaveFinished();
        }
    }

    /**
     * Same flow as saveEmail1, for the e2 field.
     */
    public static void saveEmail2(final String childId, String em2) {
        try {
            notifySaveStarted();
            DatabasePaths.sosRef(childId).child("e2").setValue(em2)
            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(childId, 7, SessionStore.getUserId(), "");
                    notifySaveFinished();
                }
            })
            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();
        }
    }

    /**
     * Same flow as saveEmail1, for the e3 field.
     */
    public static void saveEmail3(final String childId, String em3) {
        try {
            notifySaveStarted();
            DatabasePaths.sosRef(childId).child("e3").setValue(em3)
            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(childId, 7, SessionStore.getUserId(), "");
                    notifySaveFinished();
                }
            })
            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();
        }
    }

    /**
     * Same flow, for ph. Every save in this class logs the same action 7, so the activity entry
     * alone does not tell which field changed.
     */
    public static void savePhone(final String childId, String phone) {
        try {
            notifySaveStarted();
            DatabasePaths.sosRef(childId).child("ph").setValue(phone)
            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(childId, 7, SessionStore.getUserId(), "");
                    notifySaveFinished();
                }
            })
            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();
        }
    }
    
    /**
     * Same flow, for pe.
     */
    public static void saveEmergencyPhone(final String childId, String phone) {
        try {
            notifySaveStarted();
            DatabasePaths.sosRef(childId).child("pe").setValue(phone)
            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(childId, 7, SessionStore.getUserId(), "");
                    notifySaveFinished();
                }
            })
            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();
        }
    }

    /**
     * Same flow, for pp.
     */
    public static void saveParentPhone(final String childId, String phone) {
        try {
            notifySaveStarted();
            DatabasePaths.sosRef(childId).child("pp").setValue(phone)
            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    ActivitySync.addNotification(childId, 7, SessionStore.getUserId(), "");
                    notifySaveFinished();
                }
            })
            .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            notifySaveFinished();
        }
    }

    private static void notifySaveStarted() {
        try {
            synchronized(listeners) {
                // The lock is held while each listener runs. An exception from one listener is
                // swallowed and the listeners after it are skipped.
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
                // Called after every snapshot, including failed reads and absent nodes.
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
    
    /**
     * Reached through handleCancelled when the database cancels the watched reference.
     */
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
