/*
 * Exercises three background tasks that look up track information: RemoteInfoTask reads listener
 * figures and a song title from a stream server's status page, while AssetInfoTask and UrlInfoTask
 * read artist, album and year tags through MediaMetadataRetriever. Each task is started with
 * execute and reports through a listener or callback; the ones here append to calls and store the
 * result in fields, and await idles the main looper until those fields change. HTTP answers come
 * from a JDK HttpServer on a loopback port, and tags are registered with Robolectric's retriever
 * shadow against the data source the task will open.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Started by the stream tests only and stopped after each test by stopServer.
     */
    private HttpServer server;
    /**
     * Keeps the order of listener events, so tests can assert that an error is reported before the
     * empty result.
     */
    private final List<String> calls = new ArrayList<>();
    private StreamInfo resolved;
    private TrackMetadata metadata;
    /**
     * Kept apart from metadata because the callback may deliver null, which the metadata field
     * alone could not tell from no call yet.
     */
    private boolean metadataCalled;

    /** Serves one path on loopback, as the stream server or the media server would. */
    static HttpServer serve(String path, String contentType, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port; base reads the real port back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The content length is declared as exactly the body's length before the body is
            // written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Adds an asset to the app's assets, stored as the build stores audio (so openFd works). */
    static void addAsset(String path, byte[] data) throws Exception {
        // The zip is a temporary file removed when the JVM exits.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/" + path);
            CRC32 crc = new CRC32();
            crc.update(data);
            // ZipOutputStream needs the size and CRC before a STORED entry is written; without
            // them putNextEntry throws.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is called through reflection because it is not part of the public
        // AssetManager API.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    }

    /** Runs the main looper until the condition holds: the tasks work on background threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // await gives up after 10 seconds, failing with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void stopServer() {
        // The field is null when the test never started a server, as in the refused-connection and
        // tag tests.
        if (server != null) {
            server.stop(0);
        }
    }

    private RemoteInfoTask.DownloadListener streamListener() {
        return new RemoteInfoTask.DownloadListener() {
            @Override
            public void onResolved(StreamInfo info) {
                calls.add("resolved");
                resolved = info;
            }

            @Override
            public void onError(String uri, int code) {
                calls.add("error " + code + " " + uri);
            }
        };
    }

    private MetadataCallback metadataCallback() {
        // MetadataCallback has a single method, so a lambda serves; tags may be null.
        return tags -> {
            metadataCalled = true;
            metadata = tags;
        };
    }

    @Test
    public void streamFiguresComeFromTheServersStatusPage() throws Exception {
        // The page is served at /7.html while the task is handed /stream on the same host, so the
        // task finds the status page there itself. The body's comma-separated figures map in order
        // to current, status, peak, max, unique and bitrate, and the title keeps the rest of the
        // line, comma included.
        server = serve("/7.html", "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, live</body></html>").getBytes(StandardCharsets.UTF_8));

        new RemoteInfoTask(streamListener()).execute(base(server) + "/stream");
        await(() -> resolved != null);

        assertEquals(Collections.singletonList("resolved"), calls);
        assertEquals(12, resolved.currentListeners);
        assertEquals(1, resolved.status);
        assertEquals(40, resolved.peakListeners);
        assertEquals(100, resolved.maxListeners);
        assertEquals(9, resolved.uniqueListeners);
        assertEquals(128, resolved.bitrate);
        assertEquals("Band - Song, live", resolved.getSongTitle());
    }

    @Test
    public void refusingServerGivesErrorForTheUriThenEmptyInfo() throws Exception {
        int port;
        // A socket is opened and closed at once to learn a port that then has no listener, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/stream";

        new RemoteInfoTask(streamListener()).execute(uri);
        await(() -> resolved != null);

        // A refused connection gives onError with code -1 and the uri, then onResolved with the
        // shared empty StreamInfo, the same instance as StreamInfo.empty().
        assertEquals(java.util.Arrays.asList("error -1 " + uri, "resolved"), calls);
        assertSame(StreamInfo.empty(), resolved);
    }

    @Test
    public void pageThatIsNoStatusLineGivesCodeMinus3() throws Exception {
        // A page that answers but holds no comma-separated figures gives code -3, then the same
        // empty result.
        server = serve("/7.html", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        String uri = base(server) + "/stream";

        new RemoteInfoTask(streamListener()).execute(uri);
        await(() -> resolved != null);

        assertEquals(java.util.Arrays.asList("error -3 " + uri, "resolved"), calls);
        assertSame(StreamInfo.empty(), resolved);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        addAsset("tracks/one.mp3", new byte[]{1, 2, 3});
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("tracks/one.mp3");
        // The shadow matches metadata by data source, so it is keyed to the same descriptor,
        // offset and length as the file handed to the task.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new AssetInfoTask(metadataCallback()).execute(file);
        await(() -> metadataCalled);

        assertArrayEquals(new String[]{"Artist", "Album", "1999"},
                new String[]{metadata.artist, metadata.album, metadata.year});
    }

    @Test
    public void urlTagsAreRead() throws Exception {
        // Nothing listens at this address; the shadow answers from metadata registered for the URL
        // with empty headers.
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + "/track.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");

        new UrlInfoTask(metadataCallback()).execute(url);
        await(() -> metadataCalled);

        assertEquals("Someone", metadata.artist);
        // A key that was never registered reads as null.
        assertNull(metadata.album);
    }

    @Test
    public void trackWithoutTagsGivesNull() throws Exception {
        new UrlInfoTask(metadataCallback()).execute("http://" + InetAddress.getLoopbackAddress().getHostAddress() + "/none.mp3");
        await(() -> metadataCalled);

        // With no metadata registered for the URL the callback still runs, but with null rather
        // than an empty TrackMetadata.
        assertNull(metadata);
    }
}
