/*
 * Mirrors a child's listen-to-me range between its settings node and AppSettings. Live snapshots
 * pass through a shared SyncNode into the setters, and saveRange writes all three fields back in
 * one update.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * the "listen to me" range of a child in its settings node: start and end as UTC
 * "yyyyMMddHHmmss" and the activity asked for
 */
public class TimeRangeSync {

    private static SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.settingsRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            // A missing field reads as "" or 0. A map under a text field also gives "", while any
            // other value arrives as its toString.
            settings.setEscuchaInicio(key, SyncRunner.readChild(data, "escuchainicio", ""));
            settings.setEscuchaFin(key, SyncRunner.readChild(data, "escuchafin", ""));
            settings.setEscuchaVal(key, SyncRunner.readChild(data, "escuchaval", 0));
        }
    };

    public static void startLive(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }

    public static void stopListening(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }

    public static void saveRange(String key, String startUtc, String endUtc, int activityId) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + "escuchainicio", startUtc);
        updates.put(DatabasePaths.settingsPath(key) + "escuchafin", endUtc);
        updates.put(DatabasePaths.settingsPath(key) + "escuchaval", activityId);
        // Action 5 records an activity entry. With no callback, a failed write shows only as
        // onSaveFinished to the listeners.
        node.write(key, updates, 5, null);
    }
}
