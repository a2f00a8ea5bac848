/* Stand-in for Firebase Realtime Database (not served here); see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final boolean byKey;

    DataSnapshot(DatabaseReference ref, Object value) {
        this(ref, value, true);
    }

    /** A query's result keeps its children in the query's order; any other node lists them by key. */
    DataSnapshot(DatabaseReference ref, Object value, boolean byKey) {
        this.ref = ref;
        this.value = value;
        this.byKey = byKey;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String part : DatabaseReference.normalize(path).split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object key : ((Map<?, ?>) value).keySet()) {
                keys.add((String) key);
            }
            if (byKey) {
                keys.sort(Query::compareKeys);
            }
            for (String key : keys) {
                children.add(child(key));
            }
        }
        return children;
    }

    /** Maps come back as HashMaps, or as Lists when their keys are 0, 1, 2 ..., as Firebase gives them. */
    public Object getValue() {
        return copy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        Object copy = copy(value);
        // Only number types are converted; other classes, POJOs included, get the raw value by
        // unchecked cast, where Firebase maps children onto the class's fields.
        if (copy != null && (type == Integer.class || type == int.class)) {
            return (T) Integer.valueOf(((Number) copy).intValue());
        }
        if (copy != null && (type == Float.class || type == float.class)) {
            return (T) Float.valueOf(((Number) copy).floatValue());
        }
        if (copy != null && (type == Double.class || type == double.class)) {
            return (T) Double.valueOf(((Number) copy).doubleValue());
        }
        return (T) copy;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        boolean isList = true;
        // Needs every key 0 to size-1; Firebase also makes a list, nulls filling gaps, when over
        // half the indexes up to the highest are set.
        for (int i = 0; i < map.size() && isList; i++) {
            isList = map.containsKey(Integer.toString(i));
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) {
                list.add(copy(map.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }
}
