/* Stand-in for Firebase Realtime Database (not served here); see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Object start;
    private final Object end;

    Query(FirebaseDatabase database, String path, String orderBy, Object start, Object end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, start, end);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderBy, value, end);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderBy, FirebaseDatabase.convert(value), end);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, start, value);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderBy, start, FirebaseDatabase.convert(value));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        // Drops the listener from every query in the database, not only from this one as Firebase
        // does.
        database.removeListener(listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    DataSnapshot snapshot() {
        Object value = database.get(path);
        if (orderBy == null || !(value instanceof Map)) {
            return new DataSnapshot(getRef(), value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        children.removeIf(child -> {
            Object ordered = childValue(child.getValue());
            return (start != null && compareValues(ordered, start) < 0)
                    || (end != null && compareValues(ordered, end) > 0);
        });
        children.sort((a, b) -> {
            int byValue = compareValues(childValue(a.getValue()), childValue(b.getValue()));
            return byValue != 0 ? byValue : compareKeys(a.getKey(), b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(getRef(), result.isEmpty() ? null : result, false);
    }

    private Object childValue(Object node) {
        // Only a direct child name works; Firebase's orderByChild also accepts a nested path such
        // as a/b.
        return node instanceof Map ? ((Map<?, ?>) node).get(orderBy) : null;
    }

    // Firebase's order: null, false, true, numbers, strings, objects.
    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    // Keys that are 32-bit integers come first, in numeric order, then the others as strings.
    static int compareKeys(String a, String b) {
        Integer intA = asInt(a);
        Integer intB = asInt(b);
        if (intA != null && intB != null) {
            return intA.compareTo(intB);
        }
        if (intA != null || intB != null) {
            return intA != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?[1-9][0-9]*|0") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
