package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.apps.AppListStore;

import java.util.HashMap;
import java.util.Map;

/**
 * the apps installed on a child's device (DatabasePaths.appsRef, one entry per package with "_"
 * for ".": name na, restriction rs "0" blocked / "1" allowed / "2" by schedule, modes md "3,7" with
 * the primary first, vi visible), read into the AppListStore of that child
 */
public class AppListSync {

    private static SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.appsRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            AppListStore store = new AppListStore(appContext, key);
            store.clear();
            for (com.google.firebase.database.DataSnapshot app : data.getChildren()) {
                store.addOrUpdate(AppListStore.toDottedName(app.getKey()), SyncRunner.readChild(app, "na", app.getKey()),
                        SyncRunner.readChild(app, "rs", "1"), SyncRunner.readChild(app, "md", ""),
                        SyncRunner.readChild(app, "vi", true));
            }
            store.save(appContext, key);
        }
    };

    public static void addListener(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }

    public static void removeListener(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }

    /** code "0" blocked, "1" allowed, "2" by schedule; the package with "_" for "." */
    public static void setAppRestriction(String key, String packageKey, String code) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.appsPath(key) + packageKey + "/rs", code);
        node.write(key, updates, 5, null);
    }

    /** moves the packages (dotted names) to the mode "1".."8" */
    public static void applyModeChange(String key, String[] packages, String mode, boolean notify) {
        Map<String,Object> updates = new HashMap<String, Object>();
        for (String pkg : packages)
            updates.put(DatabasePaths.appsPath(key) + pkg.replace(".", "_") + "/md", mode);
        node.write(key, updates, notify ? 5 : 0, null);
    }
}
