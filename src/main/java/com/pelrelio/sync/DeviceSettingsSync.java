/*
 * Keeps one child's device settings in step in both directions through a single shared SyncNode.
 * start registers a listener on that child's settings node, and onData copies each snapshot field
 * by field into AppSettings. The setters build update maps keyed by full paths from settingsPath
 * and pass them to node.write with an action number and an optional callback. Screens learn what
 * happened through the NodeSyncListener given to start, so removeListener must receive that same
 * instance to stop it hearing.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * the child's device configuration in its settings node (DatabasePaths.settingsRef): every write
 * goes out from the root and comes back through the listener into AppSettings, which the
 * screens read; the fields are named as the AppSettings keys
 */
public class DeviceSettingsSync {

    /**
     * node is static, so every caller and every child share it; the key given to each method picks
     * the child whose node is read or written.
     */
    private static SyncNode node = new SyncNode() {
        @Override
        com.google.firebase.database.DatabaseReference ref(String key) {
            // The key passed here is the same one onData later receives, so settings are stored
            // under the child whose node was read.
            return DatabasePaths.settingsRef(key);
        }

        @Override
        void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
            // a missing field reads as the default of its AppSettings getter
            settings.setAccesoTlfnoPerm(key, SyncRunner.readChild(data, "accesotlfnoperm", 1) != 0);
            // Brightness and volume default to -1, which the setters treat as no limit. For
            // example, a snapshot without brillovalor stores 127 and one without volumensave
            // stores 50.
            settings.setBrillo(key, SyncRunner.readChild(data, "brillo", -1));
            settings.setBrilloValor(key, SyncRunner.readChild(data, "brillovalor", 127));
            settings.setBrilloEstado(key, SyncRunner.readChild(data, "brilloestado", 0));
            settings.setVolumen(key, SyncRunner.readChild(data, "volumen", -1));
            settings.setVolumenSave(key, SyncRunner.readChild(data, "volumensave", 50));
            settings.setDiffHorano(key, SyncRunner.readChild(data, "diffhorano", "@@"));
            settings.setActiModoAvion(key, SyncRunner.readChild(data, "actimodoavion", 0));
            settings.setSinInternet(key, SyncRunner.readChild(data, "sininternet", 1));
            settings.setWebcam(key, SyncRunner.readChild(data, "webcam", 1));
            settings.setBt(key, SyncRunner.readChild(data, "bt", 1));
            settings.setAjustes(key, SyncRunner.readChild(data, "ajustes", 1));
            settings.setMp(key, SyncRunner.readChild(data, "mp", 1));
            settings.setAlmaExt(key, SyncRunner.readChild(data, "almaext", 1));
            settings.setUsbPc(key, SyncRunner.readChild(data, "usbpc", 1));
            // The planner defaults to 0, the value setPlannerState documents as on, with empty
            // start and end strings.
            settings.setPlannerForgenioraState(key, SyncRunner.readChild(data, "plannerforgeniorastate", 0));
            settings.setPlannerForgenioraStart(key, SyncRunner.readChild(data, "plannerforgeniorastart", ""));
            settings.setPlannerForgenioraEnd(key, SyncRunner.readChild(data, "plannerforgenioraend", ""));
            // The call rules come from the same snapshot, so they are refreshed together with the
            // fields above.
            readCallRules(settings, key, data);
        }
    };

    /** the incoming and outgoing call rules, one of four flags set per direction */
    static void readCallRules(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
        // With every field missing, the defaults are 1 for permitirllamadas and 0 for the rest.
        // That is exactly what callRule writes for value 0.
        settings.setPermitirLlamadasEnt(key, SyncRunner.readChild(data, "permitirllamadasent", 1));
        settings.setPermitirTodoEnt(key, SyncRunner.readChild(data, "permitirtodoent", 0));
        settings.setBloqueWhitelistEnt(key, SyncRunner.readChild(data, "bloquewhitelistent", 0));
        settings.setBloqueoBlacklistEnt(key, SyncRunner.readChild(data, "bloqueoblacklistent", 0));
        settings.setPermitirLlamadasSal(key, SyncRunner.readChild(data, "permitirllamadassal", 1));
        settings.setPermitirTodoSal(key, SyncRunner.readChild(data, "permitirtodosal", 0));
        settings.setBloqueWhitelistSal(key, SyncRunner.readChild(data, "bloquewhitelistsal", 0));
        settings.setBloqueoBlacklistSal(key, SyncRunner.readChild(data, "bloqueoblacklistsal", 0));
    }

    /**
     * firstLoad and the listener are handed to the shared node unchanged.
     */
    public static void start(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }

    public static void removeListener(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }

    /**
     * the planner's state (0 on, 1 off) and the UTC range "yyyyMMddHHmmss" of a pause
     */
    public static void setPlannerState(String key, int mode, String utcStart, String utcEnd) {
        Map<String,Object> updates = new HashMap<String, Object>();
        // All three planner paths go in one map and one write, with action 8 where the
        // single-field setters use 5. NotificationStore shows action 8 with its schedule text and
        // 5 with its settings text.
        updates.put(DatabasePaths.settingsPath(key) + "plannerforgeniorastate", mode);
        updates.put(DatabasePaths.settingsPath(key) + "plannerforgeniorastart", utcStart);
        updates.put(DatabasePaths.settingsPath(key) + "plannerforgenioraend", utcEnd);
        // No callback is passed, so only the listeners given to start hear how this write ends.
        node.write(key, updates, 8, null);
    }

    /** the incoming call rule: 0 allow, 1 allow all, 2 whitelist, 3 blacklist */
    public static void setIncomingCallRule(String key, int value, SyncCallback callback, int action) {
        // Unlike the other setters, the caller chooses both the action number and the callback.
        node.write(key, callRule(key, "ent", value), action, callback);
    }

    /** the outgoing call rule, as setIncomingCallRule */
    public static void setOutgoingCallRule(String key, int value, SyncCallback callback, int action) {
        node.write(key, callRule(key, "sal", value), action, callback);
    }

    private static Map<String,Object> callRule(String key, String direction, int value) {
        Map<String,Object> updates = new HashMap<String, Object>();
        String path = DatabasePaths.settingsPath(key);
        // Exactly one flag becomes 1 for a value from 0 to 3. For example, value 2 with "ent"
        // writes permitirllamadasent 0, permitirtodoent 0, bloquewhitelistent 1 and
        // bloqueoblacklistent 0. A value outside 0 to 3 writes all four flags as 0.
        updates.put(path + "permitirllamadas" + direction, value == 0 ? 1 : 0);
        updates.put(path + "permitirtodo" + direction, value == 1 ? 1 : 0);
        updates.put(path + "bloquewhitelist" + direction, value == 2 ? 1 : 0);
        updates.put(path + "bloqueoblacklist" + direction, value == 3 ? 1 : 0);
        return updates;
    }

    public static void setAccess(String key, int value) {
        // The value is written as an int, and onData reads it back as true for any value other
        // than 0.
        setField(key, "accesotlfnoperm", value);
    }

    /**
     * brightness -1 lifts the limit; a saved value of -1 keeps the one stored
     */
    public static void setBrightness(String key, int brightness, int saved, int state) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + "brillo", brightness);
        // Leaving the saved value out of the map is how -1 keeps the stored one. For example,
        // setBrightness(k, -1, -1, 0) sends only brillo -1 and brilloestado 0.
        if (saved != -1)
            updates.put(DatabasePaths.settingsPath(key) + "brillovalor", saved);
        updates.put(DatabasePaths.settingsPath(key) + "brilloestado", state);
        node.write(key, updates, 5, null);
    }

    /**
     * volume -1 lifts the limit; a saved value of -1 keeps the one stored
     */
    public static void setVolume(String key, int volume, int saved) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + "volumen", volume);
        // As with brightness, volumensave is only sent when the saved value is not -1.
        if (saved != -1)
            updates.put(DatabasePaths.settingsPath(key) + "volumensave", saved);
        node.write(key, updates, 5, null);
    }

    /** "@@" or "@" */
    public static void setFreeDate(String key, String value) {
        setField(key, "diffhorano", value);
    }

    /** airplane mode */
    public static void setAirplaneMode(String key, int value) {
        setField(key, "actimodoavion", value);
    }

    /** internet */
    public static void setInternet(String key, int value) {
        setField(key, "sininternet", value);
    }

    /** camera */
    public static void setCamera(String key, int value) {
        setField(key, "webcam", value);
    }

    /** bluetooth */
    public static void setBluetooth(String key, int value) {
        setField(key, "bt", value);
    }

    /** the device's settings app */
    public static void setSettingsApp(String key, int value) {
        setField(key, "ajustes", value);
    }

    /** the app store */
    public static void setPlayStore(String key, int value) {
        setField(key, "mp", value);
    }

    /** external storage */
    public static void setExternalStorage(String key, int value) {
        setField(key, "almaext", value);
    }

    /** the USB cable to a computer */
    public static void setUsbCable(String key, int value) {
        setField(key, "usbpc", value);
    }

    /**
     * Every single-field setter ends here, each as a one-path write with action 5 and no callback.
     */
    private static void setField(String key, String field, Object value) {
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.settingsPath(key) + field, value);
        node.write(key, updates, 5, null);
    }
}
