package com.pelrelio.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.pelrelio.parent.AppSettings;

import java.util.ArrayList;

/**
 * the browsing history of a child (DatabasePaths.browsingRef, entries with the fields of
 * DataFilterHistory), stored as their JSON list in AppSettings' arraytodohist for the audit screens
 */
public class BrowsingHistoryWatcher {

    private static SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.browsingRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            ArrayList<Object> entries = new ArrayList<Object>();
            for (com.google.firebase.database.DataSnapshot entry : data.getChildren())
                entries.add(entry.getValue());
            settings.setArrayTodoHist(key, new Gson().toJson(entries));
        }
    };

    public static void watch(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }

    public static void release(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }
}
