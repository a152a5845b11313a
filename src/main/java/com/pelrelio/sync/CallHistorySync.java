package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.calls.CallLogStore;

import java.util.HashMap;
import java.util.Map;

/**
 * the call log of a child, as the child's device stores it (DatabasePaths.callHistoryPath): one
 * entry per call with the DataCall fields {name, number, date "dd-MM-yyyy", time "HH:mm:ss",
 * callType (CallLog.Calls type), duration (seconds)}, read into the list CallLogStore loads
 */
public class CallHistorySync {

    private static SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.callHistoryRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            CallLogStore store = new CallLogStore(appContext, key);
            store.clearCalls();
            for (com.google.firebase.database.DataSnapshot call : data.getChildren())
                store.addCall(SyncRunner.readChild(call, "name", ""), SyncRunner.readChild(call, "number", ""),
                        SyncRunner.readChild(call, "date", ""), SyncRunner.readChild(call, "time", ""),
                        SyncRunner.readChild(call, "callType", 0), SyncRunner.readChild(call, "duration", ""));
            store.saveCalls(appContext, key);
        }
    };

    public static void sync(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }

    public static void cancel(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }

    /** deletes it all; nobody waits for the result */
    public static void clear(String childId) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.callHistoryPath(childId), null);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }
}
