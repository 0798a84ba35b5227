/*
 * Starts a JDK HTTP server on loopback that answers each request with the file of the same path
 * under stubs/media, typed by its extension, or 404 when there is no such file. url builds the
 * address of a named file from the server's bound host and port, so callers that start on port 0
 * still get the real port.
 */
package com.mivorio.dev894708.app1053564;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the stand-in media server's folder, stubs/media, on loopback, for tests: on a free port,
 * or on the port that the screens' arrays name (ScreenHost.MEDIA_PORT).
 */
final class MediaServer {

    private MediaServer() {
    }

    static HttpServer start() throws IOException {
        // Port 0 lets the system pick a free port.
        return start(0);
    }

    /**
     * Serves on the port; while another process holds it (tests of other checkouts run beside),
     * tries again for up to 20 seconds.
     */
    static HttpServer start(int port) throws IOException {
        HttpServer server;
        // Retries every 200 ms while the port is busy; once 20 seconds have passed, or if the
        // sleep is interrupted, the last bind error is thrown.
        for (long end = System.currentTimeMillis() + 20000; ; ) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                break;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File("stubs/media", exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    String name = file.getName();
                    // feed.xml is sent as application/rss+xml, remote.wav as audio/wav, and any
                    // other name, such as 7.html, as text/html.
                    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                            : name.endsWith(".wav") ? "audio/wav" : "text/html");
                    byte[] body = Files.readAllBytes(file.toPath());
                    // The full length is sent up front, so the body is written in one piece.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String file) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + file;
    }
}
