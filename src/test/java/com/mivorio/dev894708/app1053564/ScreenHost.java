package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
     * Every service intent started, in order (Robolectric counts bind intents too); those of other
     * apps or with no component are not run.
     */
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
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
        ActivityController<Activity000> home = Robolectric.buildActivity(Activity000.class).setup();
        activities.add(home);
        Activity000 start = home.get();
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
        activities.add(controller);
        pump();
        return controller;
    }

    /**
     * Runs the main looper and the services started meanwhile (each on its one instance: an
     * IntentService's onHandleIntent, else onStartCommand; a CANCEL first, through
     * onStartCommand, as it reaches a service ahead of its queue), until no more are started.
     */
    void pump() throws Exception {
        for (int turn = 0; turn < 20; turn++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> round = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                round.add(next);
            }
            if (round.isEmpty()) {
                return;
            }
            started.addAll(round);
            round.sort((a, b) -> Boolean.compare(!isCancel(a), !isCancel(b)));
            for (Intent intent : round) {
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
     * The row's context menu, as a long press has the screen (the row's context) fill it.
     */
    static ContextMenuBuilder contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    /**
     * The menu's item of the group, or null when the menu doesn't offer it.
     */
    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * The groups that the menu offers, in order.
     */
    static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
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
     * Selects the track info item and rotates the screen while its lookup is still held, prepares
     * the restored lookup dialog again as Android does (before the manager has loaded the
     * playlist), then lets the held work run. Returns the recreated screen.
     */
    <T extends Activity> T rotateDuringLookup(ActivityController<T> controller, MenuItem trackInfo) throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        controller.get().onContextItemSelected(trackInfo);
        pump();
        controller.recreate();
        T screen = controller.get();
        screen.showDialog(3);
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable task : held) {
            task.run();
        }
        return screen;
    }

    /**
     * Stops the media server, the activities it opened (whose animations would go on into the
     * next test, moving its clock), the services, and forgets the cache maps that the process
     * keeps between tests.
     */
    @Override
    public void close() {
        media.stop(0);
        for (ActivityController<?> activity : activities) {
            activity.close();
        }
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
