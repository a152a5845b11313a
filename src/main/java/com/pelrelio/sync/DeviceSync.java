/*
 * Watches the node dp/<signed-in user id>. It copies that node's "na" value into AppSettings and
 * the keys under its "de" child into DeviceManager, then tells listeners onDataChanged. register
 * attaches the listener on first use and re-targets it when the signed-in user id no longer
 * matches the watched node. unregister detaches it once the last listener leaves. saveParentName
 * writes a name to this node and to FirebasePaths.userNamePath in one update, and reports the
 * outcome either to a given SyncCallback or to the listeners.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.familychat.service.FirebasePaths;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DeviceSync {
    /**
     * Guarded by synchronizing on itself in register, unregister and the notify methods.
     */
    private static Vector<NodeSyncListener> listeners = new Vector<NodeSyncListener>();
    
    /**
     * Reference to dp/<user id>, or null; its key is the user id it was built for, which register
     * compares to spot an account change.
     */
    private static com.google.firebase.database.DatabaseReference ref = null;
    private static Context appContext = null;
    
    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {
                // appContext is set in register before the listener is attached, so it is
                // available here.
                DeviceManager devMgr = new DeviceManager(appContext);
                com.pelrelio.parent.AppSettings settings = com.pelrelio.parent.AppSettings.getInstance(DeviceSync.appContext.getApplicationContext());
                settings.setPadreNombre(SyncRunner.readChild(dataSnapshot, "na", ""));

                // Only the keys under "de" are kept, not their values; when "de" is absent an
                // empty list is passed to setDevices.
                ArrayList<String> devices = new ArrayList<String>();
                if (dataSnapshot.hasChild("de")) {
                    com.google.firebase.database.DataSnapshot ds = dataSnapshot.child("de");
                    for(com.google.firebase.database.DataSnapshot child: ds.getChildren())
                        devices.add(child.getKey());
                }
                devMgr.setDevices(devices);
                
                DeviceSync.notifyDataChanged();
            } catch (Exception e) {
                DeviceSync.notifyDataChanged();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                DeviceSync.handleCancelled();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Both paths in the one updateChildren map are written together or not at all. The local
     * setting changes only after the write succeeds. With a callback, only the callback hears the
     * outcome, and listeners get onSaveStarted alone. With a null callback, listeners get
     * onSaveFinished.
     */
    public static void saveParentName(final Context context, final String parentName, final SyncCallback callback) {
        try {
            notifySaveStarted();

            Map<String,Object> updates = new HashMap<String, Object>();
            updates.put(devicePath() + "na", parentName);
            updates.put(FirebasePaths.userNamePath(SessionStore.getUserId()), parentName);

            Task<Void> task = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);

            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    com.pelrelio.parent.AppSettings settings = com.pelrelio.parent.AppSettings.getInstance(context);
                    settings.setPadreNombre(parentName);
                    
                    if (callback != null)
                        callback.onSuccess();
                    else
                        DeviceSync.notifySaveFinished();
                }
            });
            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (callback != null)
                        callback.onError();
                    else
                        DeviceSync.notifySaveFinished();
                }
            });
        }
        catch(Exception ex) {
            if (callback != null) {
                callback.onError();
            }
            else
                notifySaveFinished();
        }
    }

    /**
     * For example, a reference at dp/u1 when SessionStore now returns u2 is detached and a new one
     * at dp/u2 is attached.
     */
    public static void register(Context context, boolean firstLoad, NodeSyncListener nodeListener) {
        try {
            SyncRunner.init(context);
            appContext = context.getApplicationContext();
            synchronized(listeners) {
                if (!listeners.contains(nodeListener))
                    listeners.addElement(nodeListener);

                // firstLoad only matters when the reference already exists; a fresh reference
                // delivers onDataChanged with its first snapshot
                // a reference left from another account (signed in without this one's sign-out)
                // moves to the account signed in now
                if (ref != null && !ref.getKey().equals(SessionStore.getUserId())) {
                    ref.removeEventListener(listener);
                    ref = null;
                }
                if (ref == null){
                    ref = deviceRef();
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
     * The last listener to leave detaches the reference, so the next register builds a fresh one
     * for the current user.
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

    /**
     * Builds the same node that devicePath names, reading SessionStore on each call so it follows
     * the account signed in now.
     */
    private static com.google.firebase.database.DatabaseReference deviceRef() {
        return com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("dp").child(SessionStore.getUserId());
    }

    /**
     * Root-relative path with a trailing slash, so a field name can be appended directly, as in
     * devicePath() + "na".
     */
    private static String devicePath() {
        return "dp/" + SessionStore.getUserId() + "/";
    }
}
