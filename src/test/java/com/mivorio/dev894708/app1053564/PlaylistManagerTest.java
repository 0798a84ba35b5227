/*
 * Runs each playlist manager the way its screen does: an action intent goes in through
 * onHandleIntent, and the local broadcasts it sends come back as lines of action name and status.
 * Every manager is a test subclass of the real one whose resources return the static arrays, so
 * intents can name string arrays 1 to 4. The real class's static methods are called by reflection,
 * to set the current playlist before an action and to read it after. The same checks run once per
 * manager, on load, save, stale files, feed expansion, cancelling, and the stored status.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The five playlist managers, each driven as its screen drives it: intents in, local broadcasts
 * out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys shared by all managers, for example EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.";

    /**
     * What tells the five managers apart: the screen's name, and the manager with the resource
     * arrays that the test gives it (string-array ids 1 to 4).
     */
    private static final Object[][] MANAGERS = {
        { "Audio611719", Audio611719.class },
        { "Audio611720", Audio611720.class },
        { "Audio612286", Audio612286.class },
        { "Audio612287", Audio612287.class },
        { "Audio612288", Audio612288.class },
    };

    /**
     * Static because the subclasses are built without arguments and read the arrays when asked for
     * resources; each test that expands sets it first.
     */
    static String[][] arrays;

    /**
     * Resources whose string arrays 1 to 4 are the given ones.
     */
    static Resources withArrays(Resources real, final String[][] arrays) {
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Array id n gives arrays[n - 1], so only ids 1 to arrays.length are valid.
                return arrays[id - 1];
            }
        };
    }

    public static class Audio611719 extends Audio611719_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources(), arrays);
        }
    }

    public static class Audio611720 extends Audio611720_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources(), arrays);
        }
    }

    public static class Audio612286 extends Audio612286_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources(), arrays);
        }
    }

    public static class Audio612287 extends Audio612287_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources(), arrays);
        }
    }

    public static class Audio612288 extends Audio612288_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources(), arrays);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start();
        IntentFilter filter = new IntentFilter();
        for (Object[] manager : MANAGERS) {
            for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR" }) {
                filter.addAction(prefix(manager) + "broadcast." + action);
            }
        }
        // Lets broadcasts that carry the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String prefix(Object[] manager) {
        return "com.mivorio.dev894708.app1053564." + manager[0] + ".PlaylistManager.";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> managerClass(Object[] manager) {
        // The superclass of each test subclass is the real manager, whose static methods the
        // helpers call.
        return (Class<? extends IntentService>) ((Class<?>) manager[1]).getSuperclass();
    }

    /**
     * Hands the intent to a new manager; returns what it broadcast, as "ACTION STATUS" lines.
     */
    private List<String> handle(Object[] manager, String action, Intent intent) {
        // Cleared first, so the result holds only what this intent caused.
        broadcasts.clear();
        intent.setAction(prefix(manager) + "action." + action);
        @SuppressWarnings("unchecked")
        IntentService service = Robolectric.buildIntentService((Class<IntentService>) manager[1], intent).create().get();
        onHandleIntent(service, intent);
        return replies(manager);
    }

    private static void onHandleIntent(IntentService service, Intent intent) {
        try {
            // Looked up on IntentService, where it is declared protected; invoking it still runs
            // the manager's override.
            java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> replies(Object[] manager) {
        // Idles the main looper so the local broadcasts are delivered before they are read.
        ShadowLooper.idleMainLooper();
        List<String> replies = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The action without its manager prefix and "broadcast.", followed by the status if
            // any, e.g. "PLAYLIST_NOT_LOADED STALE".
            replies.add(intent.getAction().substring(prefix(manager).length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return replies;
    }

    private static void setCurrentPlaylist(Object[] manager, Playlist playlist) throws Exception {
        // Static, so it is invoked with a null target.
        managerClass(manager).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static Playlist getCurrentPlaylist(Object[] manager) throws Exception {
        return (Playlist) managerClass(manager).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBack() throws Exception {
        for (Object[] manager : MANAGERS) {
            Playlist playlist = AudioServiceTest.playlist(manager[0].toString(), "one", "two");
            setCurrentPlaylist(manager, playlist);
            String file = manager[0] + "_playlist.json";
            // The save writes the named file and sends only PLAYLIST_SAVED.
            assertEquals("[PLAYLIST_SAVED]", handle(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", file)).toString());

            // Cleared so that the list checked afterwards can only have come from the file.
            setCurrentPlaylist(manager, null);
            assertEquals("[PLAYLIST_LOADED]", handle(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)).toString());
            // The loaded broadcast carries the id of the playlist it loaded.
            assertEquals(manager[0].toString(), broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = getCurrentPlaylist(manager);
            assertTrue(loaded.isSamePlaylist(playlist));
            assertEquals(playlist.getUri(1), loaded.getUri(1));
        }
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A file with timestamp 0 and no items, older than any default maximum age.
            out.write("{\"timestamp\":0,\"id\":\"old\",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"items\":[]}".getBytes("UTF-8"));
        }
        for (Object[] manager : MANAGERS) {
            // A missing file gives NOT_FOUND, and the old one STALE under the default age limit.
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]",
                    handle(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json")).toString());
            assertEquals("[PLAYLIST_NOT_LOADED STALE]",
                    handle(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.json")).toString());
            // A maximum age of 0 accepts the old file, so the test expects 0 to turn the age check
            // off.
            assertEquals("[PLAYLIST_LOADED]", handle(manager, "LOAD", new Intent()
                    .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)).toString());
        }
    }

    private Intent expandIntent(String file) {
        // Resource ids 1 to 4 match the array order of withArrays, and SAVE_AFTER_EXPANDING makes
        // the manager send PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheFeedOfTheListAndSavesTheResult() throws Exception {
        // One asset and one feed; the feed served adds two episodes, so the expanded list holds
        // three tracks.
        arrays = new String[][] { { "a.wav", MediaServer.url(server, "feed.xml") }, { "A", "" }, { "", "" }, { "asset", "feed" } };
        AppHost.registerMedia();
        AudioService service = AudioServiceTest.bind(AudioService.class);
        for (Object[] manager : MANAGERS) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.id = manager[0].toString();
            builder.assetPath = manager[0] + "/playlist";
            setCurrentPlaylist(manager, builder.build());
            // A PLAY that waits for this playlist.
            AudioServiceTest.start(service, new Intent(service.getPlayAction()).putExtra(AudioServiceTest.PREFIX + "extra.PLAYLIST_ID", builder.id));
            String file = manager[0] + "_playlist.json";
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(manager, "EXPAND", expandIntent(file)).toString());
            // The waiting play took the expanded list, so the service holds the same three tracks.
            assertEquals(3, service.getPlaylist().size());

            Playlist expanded = getCurrentPlaylist(manager);
            assertEquals(manager[0].toString(), expanded.id);
            assertEquals(3, expanded.size());
            // Index 2 is the feed's second episode, after the asset and the first episode.
            assertEquals("Episode 2", expanded.get(2).title);
            assertEquals("Two short tones from the stand-in media server.", expanded.description);
            // Expanding keeps the id and folder of the list it started from while taking the
            // description from the feed.
            assertEquals(manager[0] + "/playlist", expanded.audioFolder);

            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.read(app, file);
            // The saved file holds the expanded list, checked through the uri of the first
            // episode.
            assertEquals(expanded.getUri(1), loader.createPlaylist(app).getUri(1));
        }
    }

    @Test
    public void aCancelledExpansionReportsItsCancelOnce() throws Exception {
        arrays = new String[][] { { "a.wav" }, { "A" }, { "" }, { "asset" } };
        for (Object[] manager : MANAGERS) {
            setCurrentPlaylist(manager, AudioServiceTest.playlist(manager[0].toString(), "one"));
            Intent cancel = new Intent(prefix(manager) + "action.CANCEL");
            IntentService service = Robolectric.buildIntentService(managerClass(manager), cancel).create().get();
            // The cancel goes to onStartCommand on the same instance that then handles the expand,
            // so the manager must record it there.
            service.onStartCommand(cancel, 0, 1);
            broadcasts.clear();
            Intent expand = expandIntent("x.json").setAction(prefix(manager) + "action.EXPAND");
            onHandleIntent(service, expand);
            // Exactly one error is expected, showing the cancel is reported once and no other
            // broadcast follows.
            assertEquals("[ERROR CANCELLED_EXPANDING]", replies(manager).toString());
        }
    }

    @Test
    public void aRunningStatusLeftByADeadProcessIsNotTrusted() throws Exception {
        for (Object[] manager : MANAGERS) {
            Class<?> managerClass = managerClass(manager);
            // The preferences file is named after the manager prefix without its trailing dot; a
            // LOADING status is stored there.
            app.getSharedPreferences(prefix(manager).substring(0, prefix(manager).length() - 1), 0)
                    .edit().putString("STATUS", "LOADING").commit();
            Field written = managerClass.getDeclaredField("statusWrittenHere");
            written.setAccessible(true);
            // When the status was not written by this process, the stored LOADING is not believed
            // and isLoading answers false.
            written.set(null, false);
            java.lang.reflect.Method isLoading = managerClass.getDeclaredMethod("isLoading", ContextWrapper.class);
            assertFalse((Boolean) isLoading.invoke(null, app));

            // The same stored status counts once the flag says this process wrote it.
            written.set(null, true);
            assertTrue((Boolean) isLoading.invoke(null, app));
        }
    }
}
