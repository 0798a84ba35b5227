package com.mivorio.dev894708.app1053564;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's figures from the status page "7.html" of its server (the stream's host
 * and port). The page's body is one comma-separated line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title.
 */
final class RemoteInfoTask extends InfoTask<String, StreamInfo> {

    /**
     * Gets the figures on the UI thread. After a failure, onError is called first, then
     * onResolved with {@link StreamInfo#empty()}; a cancelled task calls neither.
     */
    interface DownloadListener {
        void onResolved(StreamInfo info);

        /**
         * The uri asked for, and why it failed: -1 the server has no status page to give, -2 it
         * timed out (worth another try), -3 the uri or the page is not a stream server's.
         */
        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener listener;
    private String uri;
    private int errorCode;

    RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            StreamInfo info = parse(read(page));
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = -3;
        } catch (SocketTimeoutException e) {
            errorCode = -2;
        } catch (IOException e) {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(uri, errorCode);
            info = StreamInfo.empty();
        }
        listener.onResolved(info);
    }

    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // The servers send the stream itself, not the page, to a client that isn't a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The figures in the page's body, or null when it isn't a status line. Example:
     * "&lt;html&gt;&lt;body&gt;12,1,40,100,9,128,Artist - Song&lt;/body&gt;&lt;/html&gt;".
     */
    private static StreamInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String line = (start >= 0 && end > start ? page.substring(start + 6, end) : page).trim();
        // The song title may itself hold commas.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
