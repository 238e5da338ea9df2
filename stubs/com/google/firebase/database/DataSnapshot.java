// Stand-in for Firebase Realtime Database's DataSnapshot: a plain in-memory stand-in, not the real service.
// A copy of one node of the in-memory tree: maps of children, strings, booleans, whole numbers as Long.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * Any path is accepted here; Firebase throws DatabaseException on characters such as '.', '#'
     * or '$'.
     */
    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.split(path);
        Object node = value;
        for (String segment : segments) {
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    public Object getValue() {
        return plain(value);
    }

    /**
     * Children come in string order, so "10" precedes "2"; Firebase orders integer-like keys
     * numerically.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof TreeMap) {
            for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }

    private static Object plain(Object node) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }
}
