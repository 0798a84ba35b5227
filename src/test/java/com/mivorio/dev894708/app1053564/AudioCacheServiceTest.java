/*
 * Tests AudioCacheService's download, cancel, delete, save, load and preload jobs, and its
 * position records, against a loopback HttpServer. The server answers every path with "audio of
 * <path>" and an audio type, or an HTML type for .html paths. The services that the cache starts
 * are kept in one map per class and run by pump. Intents aimed at other packages are collected for
 * checks instead of run. A recorder receiver collects the cache and downloader local broadcasts,
 * which received() filters by action.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache jobs as the screens start them, with the services the cache starts run in turn by
 * pump() (a cancel reaches the downloader at once, ahead of its queued downloads, as it does on
 * the main thread) and the tracks served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are this package name followed by a short name.
     */
    private static final String PREFIX = "com.mivorio.dev894708.app1053564.";

    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    /**
     * Keyed by class name so each service type is created once and reused for later intents, as
     * one started service would be.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents whose component is missing or in another package, such as the autoplay
     * PendingIntent's target.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            // Paths ending in .html are served as HTML so a refused content type can be tested.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length matches the body exactly, so the response is complete when the
            // exchange closes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // Adding DEFAULT lets broadcasts that carry that category match as well as those with
        // none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The cache service is built directly and registered, so run() reuses it instead of
        // creating a second one.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager and the map registry outlive a test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (Service started : services.values()) {
            // Each service any test created is destroyed, the cache service included.
            started.onDestroy();
        }
        for (String name : new String[] {"one.dat", "two.dat", "shared.dat", "side.dat"}) {
            // Passing null for each file name the tests use clears that map, so no index carries
            // over.
            AudioCacheService.registerMap(name, null);
        }
    }

    private AudioCacheService startCacheService() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class.getName(), created);
        return created;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs every service intent started so far, and what they start in turn. */
    private void pump() throws Exception {
        // Bounded to ten rounds so a chain of services starting each other cannot loop forever.
        for (int round = 0; round < 10; round++) {
            // Idling first lets posted work run and start its services before the queue is
            // drained.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(next);
            }
            if (started.isEmpty()) {
                return;
            }
            // Sorting on "not a cancel" puts cancels first and keeps the rest in start order,
            // since List.sort is stable: download A, cancel B, download C becomes cancel B,
            // download A, download C.
            started.sort((a, b) -> Boolean.compare(!isCancel(a), !isCancel(b)));
            for (Intent intent : started) {
                run(intent);
            }
        }
    }

    private static boolean isCancel(Intent intent) {
        return FileDownloader.ACTION_CANCEL.equals(intent.getAction());
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // A null component means an implicit intent; either case is recorded, not run.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            otherStarts.add(intent);
            return;
        }
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
        Service target = services.get(type.getName());
        if (target == null) {
            // The first intent for a type creates that service, which is then kept in the map.
            target = Robolectric.buildService(type, intent).create().get();
            services.put(type.getName(), target);
        }
        if (target instanceof IntentService && !isCancel(intent)) {
            // getDeclaredMethod needs the subclass itself to declare onHandleIntent. Invoking it
            // runs the work on the test thread instead of an IntentService worker.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(target, intent);
        } else {
            // Cancels and plain services go through onStartCommand with flags 0 and start id 1.
            target.onStartCommand(intent, 0, 1);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private void downloadAndPump(String uri) throws Exception {
        // True means the cache accepted the download; the file must be cached after the pump.
        assertTrue(service.downloadFile(uri));
        pump();
        assertTrue(service.isCached(uri));
    }

    @Test
    public void downloadWithAutoplayMovesTheFileIntoTheCacheThenSendsTheIntent() throws Exception {
        String uri = url("/song.mp3");
        // The target is in another package, so run() records this start in otherStarts.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("test.PLAY").setClassName("test.player", "test.player.Player"), 0);

        assertTrue(service.download(uri, false, true, play));
        // The cache goes to the foreground as soon as a download is queued, before any pump.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        pump();

        File file = new File(service.getFilePath(uri));
        assertEquals("audio of /song.mp3", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // No .tmp file is left beside the cached file.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        // With autoplay, the PendingIntent is sent once the file is cached.
        assertEquals("test.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIntentWithoutAutoplayOnlyCaches() throws Exception {
        // An intent without an action is ignored.
        service.onStartCommand(new Intent(), 0, 1);
        String uri = url("/plain.mp3");
        // An explicit DOWNLOAD intent with AUTOPLAY false caches the file and starts nothing
        // outside the app.
        Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(PREFIX + "extra.FROM_URI", uri);
        download.putExtra(PREFIX + "extra.AUTOPLAY", false);

        service.onStartCommand(download, 0, 2);
        pump();

        assertTrue(new File(service.getFilePath(uri)).exists());
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        assertTrue(otherStarts.isEmpty());
    }

    @Test
    public void cachedFileIsReportedAlreadyInCacheWithoutDownloadOrNotification() throws Exception {
        String uri = url("/again.mp3");
        downloadAndPump(uri);

        // Asking again for a cached uri reports it as already cached, marks it READY, starts no
        // service and ends foreground.
        assertTrue(service.download(uri, false, true, null));
        shadowOf(Looper.getMainLooper()).idle();

        Intent already = received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(service.getFilePath(uri), already.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheQueuedDownloadOnceAndKeepsTheOthers() throws Exception {
        String kept = url("/kept.mp3");
        String dropped = url("/dropped.mp3");
        service.downloadFile(kept);
        service.downloadFile(dropped);

        // The cancel is queued before the pump, and pump runs it ahead of both downloads, so only
        // the kept uri is cached.
        service.cancelDownload(dropped);
        pump();

        assertTrue(service.isCached(kept));
        assertFalse(service.isCached(dropped));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(dropped).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cancel with nothing in it but its action, as the downloader takes it and then as its
        // queue hands it on.
        Intent bare = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // The bare cancel is handled both through onStartCommand and directly through
        // onHandleIntent.
        run(bare);
        Method handle = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(services.get(FileDownloader.class.getName()), bare);
        shadowOf(Looper.getMainLooper()).idle();
        // The totals cover the whole test, earlier cancel included: one CANCELLED broadcast and no
        // ERROR from either the downloader or the cache.
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
        assertTrue(received("AudioCache.broadcast.ERROR").isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFileWithoutNetwork() throws Exception {
        String uri = url("/deleted.mp3");
        downloadAndPump(uri);
        File file = new File(service.getFilePath(uri));
        // No active network, and async tasks run inline, so the delete finishes within the idle
        // below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        assertTrue(service.deleteCachedFile(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        Intent deleted = received("AudioCache.broadcast.DELETED").get(0);
        // DELETED carries both the source uri and the removed path.
        assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void savedIndexIsLoadedAgainAfterARestart() throws Exception {
        String uri = url("/kept.mp3");
        // Selects the index file that the cache records into and saves.
        service.selectFile("one.dat");
        downloadAndPump(uri);
        service.setPosition(uri, 1234);
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // SAVE_CACHE writes the index, and SAVED names the file.
        service.onStartCommand(save, 0, 1);
        pump();
        assertEquals("one.dat", received("AudioCache.broadcast.SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));

        service.onDestroy();
        // Clearing the registered map makes the new service read the index from disk; until a file
        // is selected it knows nothing of the uri.
        AudioCacheService.registerMap("one.dat", null);
        service = startCacheService();
        assertFalse(service.hasItem(uri));
        // An entry made before the first file is selected is kept in it.
        String early = url("/early.mp3");
        service.setStatus(early, CacheItem.CacheState.QUEUED);
        service.selectFile("one.dat");
        pump();

        assertEquals(1, received("AudioCache.broadcast.LOADED").size());
        // The entry made before selection survives the load next to the loaded download and its
        // 1234 ms position.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(early).status);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        assertEquals(1234, service.getItem(uri).position);
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void preloadMergesAScreenIndexIntoTheSharedOneOnce() throws Exception {
        String own = url("/own.mp3");
        String shared = url("/shared.mp3");
        AudioCacheMap side = new AudioCacheMap(null);
        side.setState(own, CacheItem.CacheState.STOPPED);
        // A separate index file holds a STOPPED entry for a uri the shared index lacks.
        AudioCacheSaver.write(app, "side.dat", side);
        // The side file's delete runs as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service.selectFile("shared.dat");
        service.setStatus(shared, CacheItem.CacheState.READY);

        // Preload merges side.dat into the selected shared index and deletes side.dat. The shared
        // entry stays READY.
        service.preload("side.dat");
        pump();

        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(own).status);
        assertEquals(CacheItem.CacheState.READY, service.getItem(shared).status);
        assertFalse(app.getFileStreamPath("side.dat").exists());
        // A second preload of the same file starts no service.
        service.preload("side.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void positionIsReadBackAndResetToStart() {
        String uri = url("/position.mp3");
        service.setStatus(uri, CacheItem.CacheState.READY);

        service.setPosition(uri, 5000);
        assertEquals(5000, service.getItem(uri).position);
        // Zero resets the stored position to the start.
        service.setPosition(uri, 0);
        assertEquals(0, service.getItem(uri).position);
    }

    @Test
    public void audioServicePlaysTheCachedCopyFromWhereItWasLeftAndKeepsThePlace() throws Exception {
        String uri = url("/cached.mp3");
        downloadAndPump(uri);
        service.setPosition(uri, 1500);
        // Binding to the cache service returns this service's binder, so the player reads the same
        // records.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(new Intent()));
        AppHost.registerMedia();
        AudioService player = AudioServiceTest.bind(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        player.setPlaylist(new Playlist.PlaylistBuilder("list", "list").addTracks(new String[] { uri },
                new String[] { "cached" }, new String[] { "" }, new String[] { "remote" }).build());

        // The player plays the cached file instead of streaming the uri, and it starts at the
        // stored 1500 ms.
        AudioServiceTest.start(player, new Intent(player.getPlayAction()).putExtra(AudioServiceTest.TRACK_INDEX, 0));
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(service.getFilePath(uri)),
                shadowOf(player.mediaPlayer.player).getDataSource());
        assertFalse(player.isStreaming());
        assertEquals(1500, player.getCurrentPosition());

        // Pausing writes the player's position, 2000 ms, back to the cache record.
        player.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        AudioServiceTest.start(player, new Intent(player.getPauseAction()));
        assertEquals(2000, service.getItem(uri).position);
    }

    @Test
    public void refusedContentTypeEndsAsAnErrorForThatUri() throws Exception {
        String uri = url("/page.html");

        assertTrue(service.downloadFile(uri));
        pump();

        Intent error = received("AudioCache.broadcast.ERROR").get(0);
        assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
        // The error names the uri, and its message contains the refused content type; the status
        // becomes ERROR and foreground ends.
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = url("/other.mp3");
        service.selectFile("one.dat");
        assertTrue(service.downloadFile(uri));

        // The download is queued while one.dat is selected, but it runs only after two.dat is
        // selected.
        service.selectFile("two.dat");
        pump();

        // The result is written to one.dat on disk, with its path in the DOWNLOADED broadcast. The
        // now-selected index has no entry.
        AudioCacheMap one = AudioCacheLoader.read(app, "one.dat");
        assertTrue(one.isCached(uri));
        assertTrue(new File(one.getFilePath(uri)).exists());
        assertEquals(one.getFilePath(uri), received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
