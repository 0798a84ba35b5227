package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Hosts the app's screens as the app runs them, for tests and AppHost. It mounts external storage,
 * registers the media (AppHost.registerMedia), serves stubs/media on 127.0.0.1:MEDIA_PORT (the
 * server that the screens' arrays name), makes AudioService and AudioCacheService bindable, opens
 * a screen from the start screen, and runs the services that the app starts (pump).
 * Make one in @Before and close it in @After.
 */
final class ScreenHost implements Closeable {

    static final int MEDIA_PORT = 8765;
    static final String PREFIX = "com.mivorio.dev894708.app1053564.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started services of other apps or with no component (not run), in order.
     */
    final List<Intent> otherStarts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final HttpServer media;

    ScreenHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.registerMedia();
        media = MediaServer.start(MEDIA_PORT);
        // AudioService binds the cache when it is created, with an intent without action.
        bindable(AudioCacheService.class, (String) null);
        bindable(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
    }

    /**
     * The one running instance of the service; created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Makes binding to the service (intents naming its class, with one of these actions, null for
     * none) connect to its running instance. Robolectric matches a bind intent's action, data,
     * categories and class, not its extras.
     */
    void bindable(Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, binder);
        }
    }

    /**
     * Starts the start screen, taps the screen's row, then creates, starts and resumes the screen
     * with the intent that the start screen sent (plus the extras, if any), and pumps.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(String screen, Bundle extras) throws Exception {
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        int position = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screen);
        if (position < 0) {
            throw new IllegalArgumentException("no such screen: " + screen);
        }
        ((ListView) start.findViewById(R.id.list)).performItemClick(null, position, position);
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        pump();
        return controller;
    }

    /**
     * Runs the main looper and the services started meanwhile (each on its one instance: an
     * IntentService's onHandleIntent, else onStartCommand; a CANCEL first, through
     * onStartCommand, as it reaches a service ahead of its queue), until no more are started.
     */
    void pump() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(next);
            }
            if (started.isEmpty()) {
                return;
            }
            started.sort((a, b) -> Boolean.compare(!isCancel(a), !isCancel(b)));
            for (Intent intent : started) {
                run(intent);
            }
        }
    }

    private static boolean isCancel(Intent intent) {
        return intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL");
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            otherStarts.add(intent);
            return;
        }
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
        Service target = service(type);
        if (target instanceof IntentService && !isCancel(intent)) {
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(target, intent);
        } else {
            target.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Pumps until the condition holds (background tasks run on their own threads), for up to ten
     * seconds.
     */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(10);
        }
    }

    /**
     * Takes the screens that are still open through the rest of their lifecycle (their receivers,
     * registered with the process's LocalBroadcastManager, would outlive the test), stops the
     * media server and the services, and forgets the cache maps that the process keeps between
     * tests.
     */
    @Override
    public void close() {
        for (ActivityController<?> screen : screens) {
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                screen.destroy();
            }
        }
        media.stop(0);
        List<ServiceController<?>> running = new ArrayList<>(services.values());
        for (int i = running.size() - 1; i >= 0; i--) {
            running.get(i).destroy();
        }
        try {
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
