package com.pelrelio.sync;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.pelrelio.parent.help.NetworkMonitor;

/**
 * runs the actions that need the backend, and reads snapshot fields with a default for what is
 * missing or of another type; FirebasePaths extends it to share the readers
 */
public class SyncRunner {
    private static Context appContext = null;

    /** one-time setup before the database is used; later calls only keep the context */
    public static void init(Context context) {
        if (appContext == null)
            com.google.firebase.database.FirebaseDatabase.getInstance();
        appContext = context.getApplicationContext();
    }

    public static void start(Context context) {
        init(context);
    }

    /**
     * the action runs at once when a network is up; otherwise the callback's error path
     */
    public static void run(Context context, SyncCallback callback) {
        try {
            if (!NetworkMonitor.isOnline(context)) {
                callback.onError();
                return;
            }
        } catch (Exception e) {
            callback.onError();
            return;
        }
        callback.onSuccess();
    }

    /** ends the screen whose flow failed */
    public static void finish(Activity activity) {
        try {
            activity.finish();
        } catch (Exception e) {
        }
    }

    public static String readChild(DataSnapshot snapshot, String key, String def) {
        return readValue(snapshot.child(key), def);
    }

    public static long readChild(DataSnapshot snapshot, String key, long def) {
        Object v = snapshot.child(key).getValue();
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public static int readChild(DataSnapshot snapshot, String key, int def) {
        return (int) readChild(snapshot, key, (long) def);
    }

    public static boolean readChild(DataSnapshot snapshot, String key, boolean def) {
        Object v = snapshot.child(key).getValue();
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** the node's own value as text; def when it is missing or a map */
    public static String readValue(DataSnapshot snapshot, String def) {
        Object v = snapshot.getValue();
        return v == null || v instanceof java.util.Map ? def : v.toString();
    }
}
