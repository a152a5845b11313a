/*
 * Keeps one in-memory tree per process; unlike the real client, nothing is synced with a server.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (not served by the registry): one in-memory tree for
 * the process. Writes apply at once; value listeners get the data at their path on the main looper,
 * first when added and again whenever it changes.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Object[]> watches = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long lastPush;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static String join(String path, String child) {
        StringBuilder sb = new StringBuilder(path);
        for (String s : child.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    synchronized String pushKey() {
        // Keys here are "-" plus a base-36 count of microseconds, unlike real push keys, which are
        // 20 characters of timestamp and random characters.
        lastPush = Math.max(lastPush + 1, System.currentTimeMillis() * 1000);
        return "-" + Long.toString(lastPush, 36);
    }

    /** a copy of the data at this path, null where nothing is stored */
    public synchronized Object read(String path) {
        Object node = root;
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return DataSnapshot.copy(node);
    }

    Task<Void> update(String path, Map<String, Object> values) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : values.entrySet())
                write(join(path, e.getKey()), e.getValue());
            fire();
        }
        // This task is already complete when returned, whereas the real updateChildren task
        // completes once the server confirms the write.
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private void write(String path, Object value) {
        String[] parts = path.isEmpty() ? new String[0] : path.split("/");
        value = normalize(value);
        if (parts.length == 0) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        ArrayList<TreeMap<String, Object>> trail = new ArrayList<>();
        TreeMap<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            trail.add(node);
            Object next = node.get(parts[i]);
            if (!(next instanceof TreeMap)) {
                if (value == null) return;
                next = new TreeMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (TreeMap<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
        // empty nodes do not exist
        for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
            trail.get(i).remove(parts[i]);
            node = trail.get(i);
        }
    }

    private static Object normalize(Object v) {
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // ServerValue.TIMESTAMP becomes this device's clock, not the server's time as in
            // Firebase.
            if (m.equals(ServerValue.TIMESTAMP)) return System.currentTimeMillis();
            TreeMap<String, Object> out = new TreeMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) out.put(String.valueOf(e.getKey()), c);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof List) {
            TreeMap<String, Object> out = new TreeMap<>();
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) {
                Object c = normalize(l.get(i));
                if (c != null) out.put(String.valueOf(i), c);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }

    synchronized void watch(String path, ValueEventListener l) {
        Object[] w = new Object[]{path, l, null};
        watches.add(w);
        deliver(w, read(path));
    }

    synchronized void unwatch(String path, ValueEventListener l) {
        for (int i = watches.size() - 1; i >= 0; i--)
            if (watches.get(i)[0].equals(path) && watches.get(i)[1] == l) watches.remove(i);
    }

    private void fire() {
        for (Object[] w : new ArrayList<>(watches)) {
            Object now = read((String) w[0]);
            if (now == null ? w[2] != null : !now.equals(w[2])) deliver(w, now);
        }
    }

    private void deliver(final Object[] w, final Object value) {
        w[2] = value;
        final String path = (String) w[0];
        main.post(new Runnable() {
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!watches.contains(w)) return;
                }
                ((ValueEventListener) w[1]).onDataChange(new DataSnapshot(path, value));
            }
        });
    }
}
