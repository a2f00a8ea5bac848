/*
 * Writes entries into q_2 storage and turns the stored records into a gzip-compressed,
 * Base64-encoded JSON string, each on the injected executor. Every storage access is synchronized
 * on the controller. Both async paths return at once with an empty or null result while the device
 * user is locked. getComponent names the types that create then fetches from the container to call
 * the private constructor.
 */
package app.heartbeat;

import a7.c_2;
import a7.e_2;
import a7.f0_2;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p8.b_2;

public class HeartBeatController implements i_2, j_2 {
    private final Context context;
    private final Set dependencies;
    private final Executor executor;
    private final b_2 storageProvider;
    private final b_2 timeProvider;

    private HeartBeatController(final Context context, final String str, Set set, b_2 provider, Executor executor) {
        // Storage is built lazily: each get on this provider runs createStorage with the context
        // and string, so nothing is built at construction.
        this(() -> createStorage(context, str), set, executor, provider, context);
    }

    public static c_2 getComponent() {
        final f0_2 qualified = f0_2.a(x6.a_2.class, Executor.class);
        // The same qualified key is passed on to create, so the executor fetched there matches the
        // one named here.
        return c_2.f(HeartBeatController.class, i_2.class, j_2.class).b(a7.r_2.k(Context.class)).b(a7.r_2.k(t6.g_2.class)).b(a7.r_2.n(g_2.class)).b(a7.r_2.m(y8.i_2.class)).b(a7.r_2.j(qualified)).f(componentContainer -> create(qualified, componentContainer)).d();
    }

    /**
     * Takes the records from c(), calls b() on the storage, then lists each record's agent and
     * dates under heartbeats, with version 2.
     */
    private String buildHeartbeatPayload() throws IOException, JSONException {
        synchronized (this) {
            q_2 heartbeatStorage = (q_2) this.storageProvider.get();
            List records = heartbeatStorage.c();
            heartbeatStorage.b();
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                r_2 heartbeatRecord = (r_2) records.get(i);
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("agent", heartbeatRecord.c());
                jSONObject.put("dates", new JSONArray(heartbeatRecord.b()));
                jSONArray.put(jSONObject);
            }
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("heartbeats", jSONArray);
            jSONObject2.put("version", "2");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 11 = URL_SAFE | NO_WRAP | NO_PADDING
            try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11)) {
                // GZIP writes into Base64, which writes into the buffer, so the JSON is compressed
                // and then encoded. The inner stream closes first, flushing its trailer before
                // Base64 writes its last characters, and the buffer is read only after both close.
                try (GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
                    gZIPOutputStream.write(jSONObject2.toString().getBytes("UTF-8"));
                }
            }
            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    private static HeartBeatController create(f0_2 qualifiedType, e_2 componentContainer) {
        Context context = (Context) componentContainer.a(Context.class);
        return new HeartBeatController(context, ((t6.g_2) componentContainer.a(t6.g_2.class)).q(), componentContainer.b(g_2.class), componentContainer.d(y8.i_2.class), (Executor) componentContainer.e(qualifiedType));
    }

    private static q_2 createStorage(Context context, String str) {
        return new q_2(context, str);
    }

    /**
     * Passes the current time and the second provider's a() result to the storage's k.
     */
    private Void storeHeartbeat() {
        synchronized (this) {
            ((q_2) this.storageProvider.get()).k(System.currentTimeMillis(), ((y8.i_2) this.timeProvider.get()).a());
            return null;
        }
    }

    HeartBeatController(b_2 provider, Set set, Executor executor, b_2 provider2, Context context) {
        this.storageProvider = provider;
        this.dependencies = set;
        this.executor = executor;
        this.timeProvider = provider2;
        this.context = context;
    }

    /**
     * Returns GLOBAL after calling g() on the storage when i() accepts the current time, and NONE
     * otherwise.
     */
    @Override
    public synchronized j_2.a_2 b(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        q_2 heartbeatStorage = (q_2) this.storageProvider.get();
        if (heartbeatStorage.i(currentTimeMillis)) {
            heartbeatStorage.g();
            return j_2.a_2.GLOBAL;
        }
        return j_2.a_2.NONE;
    }

    @Override
    public Task a() {
        return !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult("") : Tasks.call(this.executor, () -> buildHeartbeatPayload());
    }

    /**
     * Resolves to null at once when there are no dependencies or the user is locked; otherwise
     * storeHeartbeat runs on the executor and the result is null.
     */
    public Task getHeartbeatsHeaderAsync() {
        if (this.dependencies.size() <= 0) {
            return Tasks.forResult(null);
        }
        return !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult(null) : Tasks.call(this.executor, () -> storeHeartbeat());
    }
}
