/*
 * Stand-in for Firebase Realtime Database (not served here): a small working tree kept in a JSON
 * file on this machine. The file is named by the system property "firebase.database.file"
 * (default: dartsscoreboard-database.json in the temp folder); every write saves it, so what one
 * start saves the next one reads. Listeners are told of changes on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final File file;
    final Map<String, Object> root;
    private final List<Object[]> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private int pushCounter;

    private FirebaseDatabase(File file) {
        this.file = file;
        this.root = load(file);
    }

    public static synchronized FirebaseDatabase getInstance() {
        File file = new File(System.getProperty("firebase.database.file",
                new File(System.getProperty("java.io.tmpdir"), "dartsscoreboard-database.json").getPath()));
        // Firebase returns one shared instance per app; here a changed file property or main
        // Looper yields a fresh instance reloaded from the file, and listeners on the old one are
        // no longer told of writes.
        if (instance == null || !instance.file.equals(file) || Looper.getMainLooper() != instance.handler.getLooper()) {
            instance = new FirebaseDatabase(file);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    // --- the tree ---

    Object get(String path) {
        Object node = root;
        if (path.isEmpty()) {
            return root.isEmpty() ? null : root;
        }
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void set(String path, Object value) {
        Object converted = convert(value);
        if (path.isEmpty()) {
            root.clear();
            if (converted instanceof Map) {
                root.putAll((Map<String, Object>) converted);
            }
        } else {
            String[] parts = path.split("/");
            Map<String, Object> node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    if (converted == null) {
                        return;
                    }
                    next = new LinkedHashMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (converted == null) {
                node.remove(parts[parts.length - 1]);
            } else {
                node.put(parts[parts.length - 1], converted);
            }
            prune(root, parts, 0);
        }
        save();
        notifyListeners(path);
    }

    // Firebase keeps no empty nodes.
    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node, String[] parts, int index) {
        if (index < parts.length - 1) {
            Object child = node.get(parts[index]);
            if (child instanceof Map && prune((Map<String, Object>) child, parts, index + 1)) {
                node.remove(parts[index]);
            }
        }
        return node.isEmpty();
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            pushCounter++;
        } else {
            lastPushTime = now;
            pushCounter = 0;
        }
        // Keys are a dash, the 13-digit time and a 4-digit counter, sortable by creation like
        // Firebase's push keys but without their random part.
        return String.format("-%013d%04d", now, pushCounter);
    }

    // Values are kept as Firebase gives them back: Long, Double, Boolean, String and maps.
    @SuppressWarnings("unchecked")
    static Object convert(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = convert(list.get(i));
                if (child != null) {
                    map.put(Integer.toString(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Firebase would serialize any other object by its public fields and getters; this stub
        // rejects it.
        throw new DatabaseException("Can't store a value of " + value.getClass().getName());
    }

    // --- listeners ---

    void addListener(Query query, ValueEventListener listener, boolean persistent) {
        if (persistent) {
            listeners.add(new Object[]{query, listener});
        }
        handler.post(() -> listener.onDataChange(query.snapshot()));
    }

    void removeListener(ValueEventListener listener) {
        listeners.removeIf(entry -> entry[1] == listener);
    }

    private void notifyListeners(String path) {
        for (Object[] entry : new ArrayList<>(listeners)) {
            Query query = (Query) entry[0];
            String watched = query.path;
            // Every write at, above or below the watched path notifies, whether or not the value
            // changed and ignoring the query's range; Firebase raises value events only when the
            // watched data differs.
            if (watched.isEmpty() || path.isEmpty() || watched.equals(path)
                    || path.startsWith(watched + "/") || watched.startsWith(path + "/")) {
                ValueEventListener listener = (ValueEventListener) entry[1];
                handler.post(() -> {
                    if (listeners.contains(entry)) {
                        listener.onDataChange(query.snapshot());
                    }
                });
            }
        }
    }

    // --- the file ---

    private static Map<String, Object> load(File file) {
        try {
            if (file.exists()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (!text.trim().isEmpty()) {
                    return fromJson(new JSONObject(text));
                }
            }
        } catch (Exception e) {
            throw new DatabaseException("Can't read " + file + ": " + e.getMessage());
        }
        return new LinkedHashMap<>();
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(toJson(root).toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Disk errors throw from setValue rather than failing its Task.
            throw new DatabaseException("Can't write " + file + ": " + e.getMessage());
        }
    }

    private static Map<String, Object> fromJson(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.put(key, fromJson((JSONObject) value));
            } else if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).get(i));
                }
                map.put(key, convert(list));
            } else if (value != JSONObject.NULL) {
                map.put(key, convert(value));
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJson(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            json.put(entry.getKey(), value instanceof Map ? toJson((Map<String, Object>) value) : value);
        }
        return json;
    }
}
