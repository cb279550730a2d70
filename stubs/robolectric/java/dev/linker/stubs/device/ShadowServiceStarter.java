/*
 * Stands for the system's service manager, which Robolectric leaves out: its ContextImpl only
 * records startService / startForegroundService (which goes through startService) / stopService.
 * This shadow still records them, and then, on the main looper, runs a started service that the
 * manifest declares the way the system does: one instance per service class and test, created once,
 * onStartCommand for each intent, destroyed when stopService names it or when it has stopped itself.
 */
package dev.linker.stubs.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStarter extends ShadowContextImpl {
    private static final Map<String, Service> running = new HashMap<>();
    /** The application of the test that started the services in [running]. */
    private static Object owner;
    private static int startId;

    /** The running instance of [type], or null. */
    public static <T extends Service> T service(Class<T> type) {
        fresh();
        return type.cast(running.get(type.getName()));
    }

    private static void fresh() {
        if (owner == RuntimeEnvironment.getApplication()) return;
        owner = RuntimeEnvironment.getApplication();
        running.clear();
        startId = 0;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        run(intent, false);
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        boolean stopped = super.stopService(intent);
        run(intent, true);
        return stopped;
    }

    private static void run(Intent intent, boolean stop) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) return;
        String name = info.serviceInfo.name;
        Intent copy = new Intent(intent);
        // As the system's main-thread messages do, each step calls the service directly (a
        // ServiceController would also run the other queued messages in between).
        new Handler(Looper.getMainLooper()).post(() -> {
            fresh();
            Service service = running.get(name);
            if (service != null && (stop || shadowOf(service).isStoppedBySelf())) {
                running.remove(name);
                service.onDestroy();
                service = null;
            }
            if (stop) return;
            if (service == null) {
                service = Robolectric.buildService(load(name), copy).get();
                service.onCreate();
                running.put(name, service);
            }
            service.onStartCommand(copy, 0, ++startId);
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(name);
                service.onDestroy();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> load(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
