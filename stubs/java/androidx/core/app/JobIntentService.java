// Stand-in for AndroidX JobIntentService: runs each enqueued work on a fresh instance, one at a time per service class.
package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private static final Map<Class<?>, ExecutorService> WORKERS = new HashMap<>();

    /**
     * jobId is ignored here; AndroidX throws if one class is enqueued under two job IDs.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ExecutorService worker;
        synchronized (WORKERS) {
            worker = WORKERS.computeIfAbsent(cls, c -> Executors.newSingleThreadExecutor(r -> {
                Thread th = new Thread(r, "JobIntentService-" + c.getSimpleName());
                th.setDaemon(true);
                return th;
            }));
        }
        // Each work gets a fresh instance, created and destroyed around it, unlike AndroidX's one
        // running service.
        worker.execute(() -> {
            JobIntentService service;
            try {
                java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
                ctor.setAccessible(true);
                service = (JobIntentService) ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                Log.e("JobIntentService", "Cannot create " + cls.getName(), e);
                return;
            }
            service.attachBaseContext(app);
            service.onCreate();
            try {
                service.onHandleWork(work);
            } catch (RuntimeException e) {
                Log.e("JobIntentService", "Work failed in " + cls.getName(), e);
            } finally {
                service.onDestroy();
            }
        });
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
