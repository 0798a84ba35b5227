package com.mivorio.dev894708.app1053564;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP.
 */
final class HttpFileFetcher {

    interface FetchListener {
        /**
         * Progress is reported each time this many more bytes have arrived.
         */
        int getThreshold();

        /**
         * Returns true to stop the download; the partial file is then deleted.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    private HttpFileFetcher() {
    }

    /**
     * Sends the Accept header, refuses a response whose content type is one of the unacceptable
     * ones, and writes the body to the file.
     */
    static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLength());
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (listener != null && total - reported >= listener.getThreshold()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                if (!stopped && listener != null && total != reported) {
                    stopped = listener.onProgress(total);
                }
            } catch (IOException e) {
                // A partial file would later pass for a finished one.
                to.delete();
                throw e;
            }
            if (stopped) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
