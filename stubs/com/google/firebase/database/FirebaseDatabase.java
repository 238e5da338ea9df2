// Stand-in for Firebase Realtime Database: a plain in-memory stand-in, not the real service.
// One tree kept in memory for as long as the process runs. Maps become child nodes, whole numbers are
// stored (and read back) as Long, null or an empty map removes a node. Listeners are called on the
// main looper, like the real asynchronous API: at once with the stored value, and value listeners again
// whenever the value at their place changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object root;
    private final List<List<String>> listenerPaths = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    void listen(List<String> path, ValueEventListener listener, boolean keep) {
        if (keep) {
            listenerPaths.add(path);
            listeners.add(listener);
        }
        deliver(path, listener, read(path));
    }

    void write(List<String> path, Object value) {
        List<Object> before = new ArrayList<>();
        for (List<String> listenerPath : listenerPaths) {
            before.add(read(listenerPath));
        }
        root = put(root, path, 0, stored(value));
        for (int i = 0; i < listeners.size(); i++) {
            Object after = read(listenerPaths.get(i));
            if (after == null ? before.get(i) != null : !after.equals(before.get(i))) {
                deliver(listenerPaths.get(i), listeners.get(i), after);
            }
        }
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private void deliver(List<String> path, final ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** A copy of the node at path, or null when nothing is stored there. */
    private Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(segment) : null;
        }
        return stored(node);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(map.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            map.remove(path.get(index));
        } else {
            map.put(path.get(index), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A fresh copy of value in the tree's form: maps as TreeMaps, whole numbers as Long. */
    private static Object stored(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = stored(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if ((value instanceof Double || value instanceof Float) && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
