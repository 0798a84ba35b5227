/*
 * Checks how playlists are built from a screen's string arrays or added tracks, how feeds make a
 * list expandable or make building fail, and how a playlist is written to and read back from a
 * file. withArrays gives a context whose string arrays 1 to 4 are the test's, in the order files,
 * titles, descriptions and track types. Saving and loading go through the playlist loader, whose
 * read result is compared with the saved list field by field through reflection.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A context whose string arrays 1 to 4 are the given ones, as a screen's arrays are.
     */
    private Context withArrays(final String[][] arrays) {
        // Only the resources are replaced; every other call goes to the application context.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return PlaylistManagerTest.withArrays(super.getResources(), arrays);
            }
        };
    }

    @Test
    public void buildsAScreensFixedListFromItsArrays() {
        Context screen = withArrays(new String[][] {
            { "a.wav", "http://localhost/b.wav", "http://localhost/live" }, { "A", "B", "Live" }, { "first", "", "" },
            { "asset", "remote", "stream" } });
        // No track is of the feed type, so the fixed list cannot be expanded.
        assertFalse(Playlist.isExpandable(screen, 4, 1));

        // Ids 1 to 4 pick files, titles, descriptions and types, in that order.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen).fromResources(screen, 1, 2, 3, 4);
        builder.assetPath = "Audio612288/playlist";
        builder.id = "Audio612288";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        Playlist playlist = builder.build();

        assertEquals("Audio612288", playlist.id);
        assertEquals("Audio612288/playlist", playlist.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(3, playlist.size());
        // The types array gives the kinds checked below: asset, remote, then live stream.
        assertTrue(playlist.get(0).isAsset());
        assertEquals("first", playlist.get(0).description);
        assertTrue(playlist.get(1).isDownloadable());
        assertTrue(playlist.get(2).type.isLiveStream());
        // A newly built list has no current track, so the index is -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aFeedMakesTheListExpandableAndAFeedThatCannotBeHadFailsIt() throws Exception {
        // A single feed entry among the types is enough to make the list expandable.
        assertTrue(Playlist.isExpandable(withArrays(new String[][] { { "a.wav", "f" }, {}, {}, { "asset", "feed" } }), 4, 1));

        HttpServer server = MediaServer.start();
        try {
            // A missing file, an HTML page and a WAV file are none of them a feed, and each makes
            // build return null.
            for (String missing : new String[] { "none.xml", "7.html", "remote.wav" }) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title").addTracks(
                        new String[] { MediaServer.url(server, missing) }, new String[] { "" }, new String[] { "" },
                        new String[] { "feed" });
                assertNull(missing, builder.build());
            }

            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "title");
            assertTrue(cancelled.isPending());
            // Cancelling before adding tracks makes the builder skip the work, so it ends neither
            // running nor pending and builds nothing.
            cancelled.cancel();
            cancelled.addTracks(new String[] { "a.wav", MediaServer.url(server, "feed.xml") }, new String[] { "", "" },
                    new String[] { "", "" }, new String[] { "asset", "feed" });
            assertTrue(cancelled.isCancelled());
            assertFalse(cancelled.isRunning() || cancelled.isPending());
            assertNull(cancelled.build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSavedPlaylistReadsBackTheSame() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio612287", "Podcast");
        builder.addTracks(new String[] { "a.wav", "http://localhost/b.wav" }, new String[] { "A", "B" },
                new String[] { "first", "second" }, new String[] { "asset", "remote" });
        builder.assetPath = "Audio612287/playlist";
        builder.description = "about";
        builder.imageUrl = "http://localhost/cover.png";
        builder.author = "someone";
        builder.link = "http://localhost/";
        builder.album = "album";
        builder.genre = "genre";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist saved = builder.build();
        // Artist and year are set on the built item, so they must come through the file as well.
        saved.get(1).artist = "artist";
        saved.get(1).year = "2001";

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        // Taken before writing, so the timestamp read back must be at least this value.
        long before = System.currentTimeMillis();
        writer.write(app, "saved.json");
        assertFalse(writer.isRunning() || writer.hasFailed());
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(app, "saved.json");
        assertTrue(reader.timestamp >= before);
        Playlist loaded = reader.createPlaylist(app);

        for (String field : new String[] { "id", "title", "audioFolder", "description", "imageUrl", "author", "link",
                "album", "genre", "repeatMode", "shuffleMode" }) {
            // Compares through reflection so each field is checked by name and a mismatch reports
            // that name.
            assertEquals(field, Playlist.class.getDeclaredField(field).get(saved), Playlist.class.getDeclaredField(field).get(loaded));
        }
        // The update mode is not written to the file, so a loaded list has none.
        assertNull(loaded.updateMode);
        assertEquals(2, loaded.size());
        for (String field : new String[] { "uri", "title", "description", "artist", "year", "album", "type" }) {
            for (int i = 0; i < 2; i++) {
                assertEquals(field, AudioItem.class.getDeclaredField(field).get(saved.get(i)),
                        AudioItem.class.getDeclaredField(field).get(loaded.get(i)));
            }
        }
    }

    @Test
    public void aBrokenOrCancelledReadGivesNoPlaylist() throws Exception {
        try (java.io.OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A file cut off after its first key, so parsing must fail.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        try {
            reader.read(app, "broken.json");
            throw new AssertionError("read a broken file");
        } catch (java.io.IOException e) {
            // The failure is recorded in the loader's state as well as thrown.
            assertTrue(reader.hasFailed());
        }

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already cancelled reads nothing, so even a missing file raises no error.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.read(app, "missing.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(app));
    }
}
