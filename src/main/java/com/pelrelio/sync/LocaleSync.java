/*
 * Mirrors the shared zc node. For each category under its "bl" child it collects one value per
 * locale code into a SettingsCategory. It saves the full list to AppSettings, then tells listeners
 * onDataChanged. Unlike the keyed sync classes, it has one fixed reference, attached by the first
 * register and detached when the last listener unregisters.
 */
package com.pelrelio.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class LocaleSync {
    /**
     * Guarded by synchronizing on itself in register, unregister and the notify methods.
     */
    private static Vector<NodeSyncListener> listeners = new Vector<NodeSyncListener>();
    
    private static com.google.firebase.database.DatabaseReference ref = null;
    private static Context appContext = null;
    
    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {
                com.pelrelio.parent.AppSettings appSettings = com.pelrelio.parent.AppSettings.getInstance(appContext.getApplicationContext());

                // When "bl" is missing, an empty list is still saved.
                ArrayList<SettingsCategory> categories = new ArrayList<SettingsCategory>();
                if (dataSnapshot.hasChild("bl")) {
                    for (com.google.firebase.database.DataSnapshot ds: dataSnapshot.child("bl").getChildren()) {
                        String name = ds.getKey();
                        // For example, a child "x" with children "en" and "es" becomes a
                        // SettingsCategory named "x" with two locale entries keyed "en" and "es".
                        SettingsCategory categ = new SettingsCategory(name);
                        // one child per locale code; the category name is the fallback value
                        for (com.google.firebase.database.DataSnapshot dsloc: ds.getChildren()) {
                            String code = dsloc.getKey();
                            String value = SyncRunner.readValue(dsloc, name);
                            categ.locales.put(code, value);
                        }
                        categories.add(categ);
                    }
                }
                appSettings.saveCategories(categories);
                LocaleSync.notifyDataChanged();
            } catch (Exception e) {
                // Listeners are notified even when parsing fails, so anything waiting on
                // onDataChanged is not left hanging.
                LocaleSync.notifyDataChanged();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                LocaleSync.handleCancelled();
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * A newly attached reference delivers its first snapshot on its own, so the immediate
     * onDataChanged only happens for firstLoad when the reference already existed.
     */
    public static void register(Context context, boolean firstLoad, NodeSyncListener nodeListener) {
        try {
            SyncRunner.init(context);
            appContext = context.getApplicationContext();
            synchronized(listeners) {
                if (!listeners.contains(nodeListener))
                    listeners.addElement(nodeListener);

                if (ref == null) {
                    ref = zoneRef();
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
     * The last listener to leave detaches the reference; the next register re-attaches it.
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
     * A fixed root-level node, the same for every user and child.
     */
    private static com.google.firebase.database.DatabaseReference zoneRef() {
        return com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("zc");
    }
}
