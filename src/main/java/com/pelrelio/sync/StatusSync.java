package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * the modes of use of a child (1 on, 0 off) in its settings node, named as the AppSettings keys
 */
public class StatusSync {
    /** the fields of the modes 0 to 7 of the mode screen */
    private static final String[] MODES = {"modorecentylyinstalled", "modonoche", "modonav", "modojuego",
            "modoebook", "modomultim", "modocam", "modosocial"};

    private static SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.settingsRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            settings.setModoTodo(key, SyncRunner.readChild(data, "modotodo", 1));
            settings.setModoRecentlyInstalled(key, SyncRunner.readChild(data, MODES[0], 1));
            settings.setModoNoche(key, SyncRunner.readChild(data, MODES[1], 1));
            settings.setModoNav(key, SyncRunner.readChild(data, MODES[2], 1));
            settings.setModoJuego(key, SyncRunner.readChild(data, MODES[3], 1));
            settings.setModoEbook(key, SyncRunner.readChild(data, MODES[4], 1));
            settings.setModoMultim(key, SyncRunner.readChild(data, MODES[5], 1));
            settings.setModoCam(key, SyncRunner.readChild(data, MODES[6], 1));
            settings.setModoSocial(key, SyncRunner.readChild(data, MODES[7], 1));
        }
    };

    public static void startLive(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }

    public static void stopListening(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }

    /** every mode and "all" on (1) or off (0) */
    public static void setAllStatus(String key, int on) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + "modotodo", on);
        for (String mode : MODES)
            updates.put(DatabasePaths.settingsPath(key) + mode, on);
        node.write(key, updates, 5, null);
    }

    /**
     * one mode on or off; "all" goes on when allOn is 1 (this mode completes the set) and off
     * with any mode
     */
    public static void setStatus(String key, int allOn, int mode, int on) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + MODES[mode], on);
        if (allOn == 1)
            updates.put(DatabasePaths.settingsPath(key) + "modotodo", 1);
        else if (on == 0)
            updates.put(DatabasePaths.settingsPath(key) + "modotodo", 0);
        node.write(key, updates, 5, null);
    }
}
