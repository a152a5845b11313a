package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * watches the settings node of every linked child (DatabasePaths.settingsRef) for its name, the
 * state its device reports (rd registered, on connected, nv/cp/zs browser, compass and safe zones
 * present) and whether other parents may link (le); and sends the parent's requests to the device
 */
public class ActivationSettings {
    /** child id to its watched reference; each one reports to node's listener */
    private static HashMap<String, com.google.firebase.database.DatabaseReference> refs = new HashMap<String, com.google.firebase.database.DatabaseReference>();

    private static final SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.settingsRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot dataSnapshot) {
            settings.setHijoNombre(key, SyncRunner.readChild(dataSnapshot, "na", ""));
            // registration is only ever set, never taken back
            if (SyncRunner.readChild(dataSnapshot, "rd", false))
                settings.setHijoRegisteredDone(key);
            settings.setConectado(key, SyncRunner.readChild(dataSnapshot, "on", false));
            settings.setLinkEnabled(key, SyncRunner.readChild(dataSnapshot, "le", true));
            settings.setExisteNav(key, SyncRunner.readChild(dataSnapshot, "nv", false));
            settings.setExisteCompass(key, SyncRunner.readChild(dataSnapshot, "cp", false));
            settings.setExisteZs(key, SyncRunner.readChild(dataSnapshot, "zs", false));
            settings.setKayActivarCientoDoce(key, SyncRunner.readChild(dataSnapshot, "kayactivarcientodoce", 0));
            settings.setKeyActivarPadres(key, SyncRunner.readChild(dataSnapshot, "keyactivarpadres", 0));
        }
    };

    public static void addListener(Context context, NodeSyncListener nodeListener) {
        node.addListener(context, nodeListener);
    }

    public static void removeListener(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }

    /**
     * watches exactly these children; an empty list detaches every watch
     */
    public static void setDevices(Context context, ArrayList<String> devices) {
        try {
            SyncRunner.init(context);
            node.appContext = context.getApplicationContext();
            for (String id : new ArrayList<String>(refs.keySet())) {
                if (!devices.contains(id))
                    refs.remove(id).removeEventListener(node.listener);
            }
            for (String id : devices) {
                if (!refs.containsKey(id)) {
                    com.google.firebase.database.DatabaseReference ref = node.ref(id);
                    ref.addValueEventListener(node.listener);
                    refs.put(id, ref);
                }
            }
        }
        catch(Exception ex) {
        }
    }

    /** the child's name; callback may be null */
    public static void save(String key, String childName, SyncCallback callback) {
        write(key, "na", childName, callback);
    }

    /** asks the device to reset its home screen */
    public static void resetDesktop(String key, int value, SyncCallback callback) {
        write(key, "rs", value, callback);
    }

    /** asks the device to reset to factory state, at the server's time */
    public static void factoryReset(String key, SyncCallback callback) {
        write(key, "fr", com.google.firebase.database.ServerValue.TIMESTAMP, callback);
    }

    /** asks the device to drop its own configuration */
    public static void clearChildConfig(String key, SyncCallback callback) {
        write(key, "cc", com.google.firebase.database.ServerValue.TIMESTAMP, callback);
    }

    /** deletes what the parents set for this child: schedule, emergency contacts, call lists */
    public static void clearParentConfig(String key) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.schedulePath(key), null);
        updates.put(DatabasePaths.sosPath(key), null);
        updates.put(DatabasePaths.incomingCallsPath(key), null);
        updates.put(DatabasePaths.outgoingCallsPath(key), null);
        write(key, updates, null);
    }

    /** whether other parents may link this child */
    public static void setActivated(String key, boolean enabled) {
        write(key, "le", enabled, null);
    }

    /** whether the child's lock screen offers the emergency call (112): 1 yes, 0 no */
    public static void setLockEmergencyCall(String key, int value) {
        write(key, "kayactivarcientodoce", value, null);
    }

    /** whether the child's lock screen offers a call to the parents: 1 yes, 0 no */
    public static void setLockParentsCall(String key, int value) {
        write(key, "keyactivarpadres", value, null);
    }

    private static void write(String key, String field, Object value, SyncCallback callback) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + field, value);
        write(key, updates, callback);
    }

    private static void write(String key, Map<String,Object> updates, SyncCallback callback) {
        node.write(key, updates, 5, callback);
    }
}
