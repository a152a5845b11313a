package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.geo.GeoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * the positions of a child's device, as that device stores them (DatabasePaths.locationPath, one
 * entry per position: la latitude, lo longitude, ti time in ms), and the geo settings the parent
 * gives it in its settings node: geoarray, the JSON list of its safe zones (GeoItem), and
 * compassactivado
 */
public class LocationSync {

    /** per child, oldest first */
    private static Map<String, ArrayList<GeoItem>> locations = new HashMap<String, ArrayList<GeoItem>>();

    private static SyncNode positions = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.locationRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            ArrayList<GeoItem> list = new ArrayList<GeoItem>();
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            // push ids sort by time; an entry without both coordinates is skipped
            for (com.google.firebase.database.DataSnapshot position : data.getChildren()) {
                Object la = position.child("la").getValue();
                Object lo = position.child("lo").getValue();
                if (la instanceof Number && lo instanceof Number)
                    list.add(new GeoItem(position.getKey(), format.format(new Date(SyncRunner.readChild(position, "ti", 0L))),
                            ((Number) la).doubleValue(), ((Number) lo).doubleValue(), "", "0", 0, 0));
            }
            locations.put(key, list);
        }
    };

    private static SyncNode geoSettings = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            return DatabasePaths.settingsRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            settings.setGeoArray(key, SyncRunner.readChild(data, "geoarray", ""));
            settings.setCompassActivado(key, SyncRunner.readChild(data, "compassactivado", false));
        }
    };

    public static void register(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        positions.register(context, key, firstLoad, nodeListener);
    }

    public static void unregister(NodeSyncListener nodeListener) {
        positions.unregister(nodeListener);
    }

    /** the positions last read for the child, oldest first; empty before the first snapshot */
    public static ArrayList<GeoItem> getLocations(String key) {
        ArrayList<GeoItem> list = locations.get(key);
        return list != null ? list : new ArrayList<GeoItem>();
    }

    public static void addSettingsListener(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        geoSettings.register(context, key, firstLoad, nodeListener);
    }

    public static void removeSettingsListener(NodeSyncListener nodeListener) {
        geoSettings.unregister(nodeListener);
    }

    public static void saveZones(String key, String zonesJson) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + "geoarray", zonesJson);
        geoSettings.write(key, updates, 5, null);
    }

    public static void setCompass(String key, boolean on) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + "compassactivado", on);
        geoSettings.write(key, updates, 5, null);
    }

    /** deletes it all; nobody waits for the result */
    public static void clear(String childId) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.locationPath(childId), null);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }
}
