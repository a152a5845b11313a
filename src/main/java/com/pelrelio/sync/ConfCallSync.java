package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;

/**
 * the incoming and outgoing call rules of a child, read from its settings node into AppSettings;
 * DeviceSettingsSync.setIncomingCallRule/setOutgoingCallRule write them
 */
public class ConfCallSync {

    private static SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.settingsRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            DeviceSettingsSync.readCallRules(settings, key, data);
        }
    };

    public static void sync(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }
}
