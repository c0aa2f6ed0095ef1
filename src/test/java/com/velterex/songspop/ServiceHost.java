package com.velterex.songspop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host's part that Robolectric leaves out (PAUSED looper mode).
 *
 * <p>Robolectric only records {@code startService}/{@code bindService}, and its MediaPlayer reads
 * no file. After {@link #install}: every MediaPlayer data source prepares and plays for
 * {@link #DURATION_MS}; each app service class has at most one live instance, created on its first
 * start or bind; a {@code bindService} gets that instance's {@code onBind} binder (delivered when
 * the main looper runs); {@link #runUntilIdle} hands started intents to {@code onStartCommand},
 * waits for worker loopers (IntentService) and AsyncTasks, and destroys the services that stopped
 * themselves, unless bound. Neither stopService nor unbindService is followed: a bound service
 * lives on.
 */
public final class ServiceHost {
    /** Duration that every MediaPlayer data source gets. */
    public static final int DURATION_MS = 1000;
    /** {@link #runUntilIdle} fails when the app is still busy after this long. */
    public static long timeoutMs = 10_000;

    private final Application app;
    private final Map<Class<?>, Service> live = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private final Map<Service, IBinder> binders = new HashMap<>();
    private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean busy; // the current pass of runUntilIdle found something to do

    private ServiceHost(Application app) {
        this.app = app;
        // bindService takes its binder from this ShadowInstrumentation map: answer with the live instance's
        Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        String field = "serviceConnectionDataForIntent";
        ReflectionHelpers.setField(shadow, field, Collections.synchronizedMap(
                new HashMap<Object, Object>(ReflectionHelpers.getField(shadow, field)) {
                    @Override
                    public Object getOrDefault(Object key, Object fallback) {
                        Intent intent = ((Intent.FilterComparison) key).getIntent();
                        Class<? extends Service> cls = classOf(intent);
                        bindIntents.add(intent); // bindService also lists it as a started service
                        if (cls == null || containsKey(key)) { // a binder that the test set itself wins
                            return super.getOrDefault(key, fallback);
                        }
                        IBinder binder = binders.computeIfAbsent(instance(cls), s -> s.onBind(intent));
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                intent, new ComponentName(app, cls), binder);
                        return remove(key);
                    }
                }));
    }

    /** Sets up media info and service binding for {@code app}; call once per test, before use. */
    public static ServiceHost install(Application app) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // a new app process: no LocalBroadcastManager yet, so no receiver of an earlier test is left
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        return new ServiceHost(app);
    }

    /** The live instance of {@code cls}, or null when none is running. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(live.get(cls));
    }

    /**
     * Runs the main looper, started services, worker loopers and AsyncTasks until a pass finds
     * nothing to do. Delayed messages not yet due stay (move the clock with idleFor).
     */
    public void runUntilIdle() {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            checkTime(end);
            busy = !main.isIdle();
            main.idle();
            dispatch();
            waitForLoopers(end);
            reap();
            if (asyncTasksRunning()) {
                busy = true;
                LockSupport.parkNanos(5_000_000); // a real thread: real time
            }
        } while (busy || !main.isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** The app's service class named by an explicit intent (Android 5+ allows no other). */
    private Class<? extends Service> classOf(Intent intent) {
        ComponentName c = intent.getComponent();
        return c == null || !app.getPackageName().equals(c.getPackageName()) ? null
                : ReflectionHelpers.loadClass(ServiceHost.class.getClassLoader(), c.getClassName())
                        .asSubclass(Service.class);
    }

    private Service instance(Class<? extends Service> cls) {
        if (!live.containsKey(cls)) { // not computeIfAbsent: onCreate may start or bind other services
            live.put(cls, Robolectric.buildService(cls).create().get());
        }
        return live.get(cls);
    }

    /** Hands the intents started so far to their services, as each pass of runUntilIdle does. */
    void dispatch() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = classOf(intent);
            if (!bindIntents.remove(intent) && cls != null) {
                Service service = instance(cls);
                service.onStartCommand(intent, 0, lastStartId.merge(service, 1, Integer::sum));
                busy = true;
            }
        }
    }

    /** Destroys the unbound services that called stopSelf() or stopSelf(their last start id). */
    private void reap() {
        for (Service service : new ArrayList<>(live.values())) {
            ShadowService shadow = shadowOf(service);
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            boolean stopped = shadow.isStoppedBySelf()
                    && (id <= 0 || id == lastStartId.getOrDefault(service, id));
            ReflectionHelpers.setField(shadow, "selfStopped", false); // take each stopSelf call once
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
            if (stopped && !binders.containsKey(service)) {
                busy = true;
                live.values().remove(service);
                lastStartId.remove(service);
                service.onDestroy();
            }
        }
    }

    /** Waits for each other looper (IntentService, HandlerThread) to reach a marker. */
    private void waitForLoopers(long end) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) {
                continue;
            }
            busy |= !shadowOf(looper).isIdle();
            AtomicBoolean reached = new AtomicBoolean();
            if (new Handler(looper).post(() -> reached.set(true))) { // false once the looper quit
                while (!reached.get()) {
                    checkTime(end);
                    shadowOf(Looper.getMainLooper()).idle(); // the worker may wait for the main thread
                    LockSupport.parkNanos(1_000_000);
                }
            }
        }
    }

    private static void checkTime(long end) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("app still busy after " + timeoutMs + " ms");
        }
    }

    /**
     * execute() tasks: the serial executor's mActive is set until the last one has finished;
     * executeOnExecutor(THREAD_POOL_EXECUTOR) tasks: seen only once a pool thread runs them.
     */
    private static boolean asyncTasksRunning() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null
                    || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
    }
}
