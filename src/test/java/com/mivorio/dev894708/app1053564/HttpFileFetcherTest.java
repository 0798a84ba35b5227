/*
 * Downloads a file served on loopback and checks both the bytes written and what the fetcher tells
 * its listener: the total size, progress reports, and stopping when the listener asks. It also
 * checks that a response whose content type appears on the refused list raises an IOException.
 * Each test gets a fresh server and temporary target file from setUp, and tearDown removes both.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HttpFileFetcherTest {

    private HttpServer server;
    private File to;

    @Before
    public void setUp() throws IOException {
        server = MediaServer.start();
        // The target file already exists, so the stopped download's test shows the fetcher
        // deleting it.
        to = File.createTempFile("fetched", ".wav");
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        server.stop(0);
        to.delete();
    }

    /**
     * Records the progress it hears and stops the download once it has heard of stopAt bytes.
     */
    private static final class Listener implements HttpFileFetcher.FetchListener {
        final List<Long> progress = new ArrayList<>();
        long total;
        final long stopAt;

        Listener(long stopAt) {
            this.stopAt = stopAt;
        }

        @Override
        public int getThreshold() {
            return 1000;
        }

        @Override
        public boolean onProgress(long bytes) {
            progress.add(bytes);
            // With stopAt 1 the first report stops the download; with Long.MAX_VALUE it never
            // stops.
            return bytes >= stopAt;
        }

        @Override
        public void setTotalBytes(long bytes) {
            total = bytes;
        }
    }

    @Test
    public void fetchesTheFileAndReportsItsProgress() throws IOException {
        Listener listener = new Listener(Long.MAX_VALUE);
        HttpFileFetcher.download(MediaServer.url(server, "remote.wav"), to, "audio/*", Collections.singletonList("text/html"), listener);
        byte[] expected = Files.readAllBytes(new File("stubs/media/remote.wav").toPath());
        assertArrayEquals(expected, Files.readAllBytes(to.toPath()));
        assertEquals(expected.length, listener.total);
        // The last report must equal the full file length, so the fetcher reports once more at the
        // end.
        assertEquals(Long.valueOf(expected.length), listener.progress.get(listener.progress.size() - 1));
    }

    @Test
    public void refusesAListedContentTypeAndStopsWhenTold() throws IOException {
        try {
            // The listed type is in upper case while the server sends text/html, so the refusal
            // must ignore case.
            HttpFileFetcher.download(MediaServer.url(server, "7.html"), to, null, Collections.singletonList("TEXT/HTML"), null);
            throw new AssertionError("fetched a refused type");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("text/html"));
        }

        Listener listener = new Listener(1);
        HttpFileFetcher.download(MediaServer.url(server, "remote.wav"), to, null, null, listener);
        assertEquals(1, listener.progress.size());
        // After a stop the partly written target is removed, although setUp created it.
        assertFalse(to.exists());
    }
}
