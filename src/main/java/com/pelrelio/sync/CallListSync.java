/*
 * Keeps one call direction's allowed and blocked number lists, chosen by the direction string.
 * onData reads the keys under sh and lo into JSON lists in AppSettings, using the setters for that
 * direction. addNumber and removeNumbers change the local CallNumberList and then write the same
 * numbers to the server: true for an added number, null to delete one.
 */
package com.pelrelio.sync;

import com.google.gson.Gson;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.calls.CallNumberList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * the allowed ("sh") and blocked ("lo") numbers of one call direction of a child, kept as the keys
 * of ci/{child}/{sh|lo} (incoming) or co/{child}/{sh|lo}; IncomingCallSync and OutgoingCallSync
 * hold one each
 */
class CallListSync extends SyncNode {
    /** "in" or "out" */
    private String direction;

    /**
     * Only "in" selects incoming; any other string, "out" included, selects outgoing in ref, path
     * and onData.
     */
    CallListSync(String direction) {
        this.direction = direction;
    }

    @Override
    com.google.firebase.database.DatabaseReference ref(String key) {
        return direction.equals("in") ? DatabasePaths.incomingCallsRef(key) : DatabasePaths.outgoingCallsRef(key);
    }

    private String path(String key) {
        return direction.equals("in") ? DatabasePaths.incomingCallsPath(key) : DatabasePaths.outgoingCallsPath(key);
    }

    @Override
    void onData(AppSettings settings, String key, com.google.firebase.database.DataSnapshot data) {
        // A missing sh or lo child has no children, so that list is stored as "[]".
        String allowed = numbers(data.child("sh"));
        String blocked = numbers(data.child("lo"));
        if (direction.equals("in")) {
            settings.setArrayLlamadasBlancasEnt(key, allowed);
            settings.setArrayLlamadasNegrasEnt(key, blocked);
        } else {
            settings.setArrayLlamadasBlancasSal(key, allowed);
            settings.setArrayLlamadasNegrasSal(key, blocked);
        }
    }

    /** the numbers as the JSON list CallNumberList reads */
    private static String numbers(com.google.firebase.database.DataSnapshot list) {
        ArrayList<String> numbers = new ArrayList<String>();
        for (com.google.firebase.database.DataSnapshot number : list.getChildren())
            numbers.add(number.getKey());
        return new Gson().toJson(numbers);
    }

    void addNumber(String key, CallNumberList list, String number) {
        // The local list is saved only when addNumber reports a change, but the server write below
        // always happens, so adding a number already in the list writes true for it again.
        if (list.addNumber(number))
            list.save();
        Map<String,Object> updates = new HashMap<String, Object>();
        updates.put(path(key) + list.getTypeCode() + "/" + number, true);
        write(key, updates, 6, null);
    }

    /**
     * All numbers go into one update map, where null deletes each key. The local list is saved
     * once after the loop, and an empty number list still sends an empty write.
     */
    void removeNumbers(String key, CallNumberList list, ArrayList<String> numbers) {
        Map<String,Object> updates = new HashMap<String, Object>();
        for (String number : numbers) {
            list.removeNumber(number);
            updates.put(path(key) + list.getTypeCode() + "/" + number, null);
        }
        list.save();
        write(key, updates, 6, null);
    }
}
