package com.pelrelio.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.audit.DataFilterHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * the browsing history of a child, as the child's device stores it (DatabasePaths.browsingPath)
 */
public class BrowsingHistorySync {

    /** the entries BrowsingHistoryWatcher.watch stored for the child; empty when there are none */
    public static ArrayList<DataFilterHistory> getHistory(Context context, String childId) {
        ArrayList<DataFilterHistory> history = null;
        try {
            history = new Gson().fromJson(AppSettings.getInstance(context).getArrayTodoHist(childId), new TypeToken<ArrayList<DataFilterHistory>>() {}.getType());
        } catch (Exception e) {
        }
        return history != null ? history : new ArrayList<DataFilterHistory>();
    }

    /** deletes it all; nobody waits for the result */
    public static void clear(String childId) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.browsingPath(childId), null);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }
}
