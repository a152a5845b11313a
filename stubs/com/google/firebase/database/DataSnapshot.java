package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database's DataSnapshot: a copy of the data at one path.
 * Values are String, Long, Double, Boolean or a Map of them; null where nothing is stored.
 */
public class DataSnapshot {
    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            out.put(String.valueOf(e.getKey()), copy(e.getValue()));
        return out;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Object getValue() {
        return copy(value);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String child) {
        Object v = value;
        for (String s : child.split("/")) {
            if (s.isEmpty()) continue;
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        }
        return new DataSnapshot(FirebaseDatabase.join(path, child), v);
    }

    public boolean hasChild(String child) {
        return child(child).exists();
    }

    /** the children in key order */
    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map)
            for (String k : new TreeMap<>((Map<String, ?>) value).keySet())
                out.add(child(k));
        return out;
    }
}
