/*
 * Host plays the part of the Android process around the services under test. It keeps one
 * ServiceController per service class, created on first use, and delivers the started-service
 * intents that Robolectric only records. It registers binders so bindService connects to the live
 * instances, and drives the main looper, the other loopers and a paused AsyncTask executor until
 * nothing is left. A test must create it before anything else, because the constructor replaces
 * the media info provider, the AsyncTask executor and the LocalBroadcastManager singleton.
 * Services that stopped themselves and are not bound are destroyed once work settles, so the next
 * intent creates a fresh instance.
 */
package net.pririvio.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the part of the Android host that Robolectric leaves out, and no more: started-service
 * intents run in the real services (one instance per service until it stops itself),
 * {@code bindService} connects to the real services' binders, the loopers of IntentServices are
 * run, AsyncTasks run on an executor the host runs, and a media info provider stands in for the
 * device's decoder.
 */
public final class Host {

    /** The duration, in ms, that the decoder stand-in reports for every source. */
    public static final int MEDIA_DURATION_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live controller per service class; service() creates it on demand and destroy() or
     * stopSelfStopped() removes it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Classes made bindable stay alive after stopSelf, since something is bound to them; destroy()
     * does not remove them from this set.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * AsyncTasks queue here and run only when run() calls runAll, on the test thread, so a test
     * decides when background work happens.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * Grows by one per delivered intent, so each onStartCommand gets a new startId, as a real host
     * gives.
     */
    private int startId;

    public Host() {
        // The default provider gives every source a 60000 ms duration and no errors; a test may
        // replace it after the Host is built.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Each test is a new run of the app: the receivers of an earlier test's components are
        // not left in the process-wide LocalBroadcastManager.
        try {
            // Clearing the static singleton makes the next getInstance create a new manager; a
            // reflection failure is turned into an unchecked exception so the test stops at once.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates the service now, so that every bindService for it connects to its binder. Robolectric
     * connects every other bind intent to the last such service; where the app binds two, the
     * actions its intents for this one carry connect to this one.
     */
    public <T extends Service> T bindable(Class<T> cls, String... actions) {
        T service = service(cls);
        bound.add(cls);
        // onBind gets a plain component intent; the binder it returns is the one every bind of
        // this class receives.
        IBinder binder = service.onBind(new Intent(app, cls));
        ComponentName name = new ComponentName(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        // Each action gets its own mapping, so a bind intent with that action connects here even
        // when another bindable service registered later would otherwise receive it.
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), name, binder);
        }
        return service;
    }

    /** Adds each local broadcast that the filter matches to the list, as it is sent. */
    public void record(IntentFilter filter, List<Intent> broadcasts) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The running instance of a service, created when there is none. */
    private <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // The service is created but not started; started intents reach it only through
            // start().
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /**
     * Hands each started-service intent to its service and runs the main looper, and leaves the
     * services' own work running; true when there was an intent.
     */
    public boolean start() {
        boolean started = false;
        // The main looper is idled first so that startService calls posted from callbacks are
        // recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Handling an intent can start further services, which the same loop picks up until the
        // queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started = true;
            service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    /**
     * Hands each started-service intent to its service and runs every looper, until no intent and
     * no queued work is left.
     */
    public void run() {
        // Each round hands over intents, runs queued AsyncTasks and idles every looper that has
        // work. One round's work often posts more: a finished download posts its broadcast, and
        // the next round delivers it. A round with nothing to do ends the loop.
        for (int round = 0; round < 1000; round++) {
            boolean busy = start();
            if (asyncTasks.runAll() > 0)
                busy = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            if (!busy) {
                stopSelfStopped();
                return;
            }
        }
        // Still busy after 1000 rounds counts as work that never settles, for example a looper
        // that keeps posting to itself.
        throw new IllegalStateException("the app's work does not settle");
    }

    /** Destroys the running instance of a service; the next use of it creates a new one. */
    public void destroy(Class<? extends Service> cls) {
        // Removing the controller first means the next service() call builds a new instance even
        // if destroying this one starts more work.
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null)
            controller.destroy();
    }

    /** Destroys the services that stopped themselves and that nothing binds. */
    private void stopSelfStopped() {
        Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it =
                services.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            // Only services that called stopSelf and that no test binds are destroyed, as Android
            // would stop them.
            if (!bound.contains(entry.getKey())
                    && shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The intents handed over here are explicit, so the component's class name names the
            // service class to load.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
