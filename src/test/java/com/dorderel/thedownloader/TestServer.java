/*
 * Serves byte bodies registered by path from a JDK HttpServer on a free local port, answers Range
 * headers with partial content, and logs every request. Tests call put before the app fetches,
 * read requests afterwards, and may raise pause to keep transfers running. Handlers run on a
 * cached pool of daemon threads.
 */
package com.dorderel.thedownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP server on 127.0.0.1 for the tests. It serves registered bodies, honours "Range: bytes=a-b"
 * with 206 answers, and records each request as "METHOD path range".
 */
public class TestServer {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    private final Map<String, String[]> headers = new HashMap<String, String[]>();
    /**
     * Synchronized because handler threads append while the test thread reads; a request without
     * Range is logged with "null" as its range.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Pause in ms after each 8 KB written, so a download stays running for a while. */
    public volatile int pause = 0;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // Daemon threads keep a handler still sleeping in a slow transfer from holding the JVM
        // open after the tests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void put(String path, byte[] body, String... headerPairs) {
        bodies.put(path, body);
        headers.put(path, headerPairs);
    }

    public void put(String path, String body, String... headerPairs) {
        put(path, body.getBytes(), headerPairs);
    }

    /** Deterministic content of n bytes. */
    public static byte[] data(int n) {
        byte[] b = new byte[n];
        // Each byte depends only on its index, so two calls with the same n give identical arrays
        // to compare a downloaded file against.
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + i / 251);
        return b;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Logged before the lookup, so requests for unknown paths that get 404 are recorded too.
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + range);
        byte[] body = bodies.get(path);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String[] h = headers.get(path);
        // Header pairs come from put; an odd last name has no value and is skipped.
        for (int i = 0; i + 1 < h.length; i += 2)
            ex.getResponseHeaders().add(h[i], h[i + 1]);
        int start = 0, end = body.length - 1, status = 200;
        if (range != null && range.startsWith("bytes=")) {
            // Limit -1 keeps the empty part after the dash: "bytes=20000-" on a 50000-byte body
            // gives start 20000 and end 49999, answered 206 with Content-Range "bytes
            // 20000-49999/50000" and 30000 bytes.
            String[] p = range.substring(6).split("-", -1);
            start = Integer.parseInt(p[0]);
            if (p[1].length() > 0)
                end = Math.min(Integer.parseInt(p[1]), body.length - 1);
            // A start at or past the end gets 416 with no body.
            if (start >= body.length) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        ex.sendResponseHeaders(status, end - start + 1);
        OutputStream out = ex.getResponseBody();
        try {
            // Sends 8192-byte pieces and flushes each so the client sees progress, sleeping pause
            // ms after every piece.
            for (int i = start; i <= end; i += 8192) {
                out.write(body, i, Math.min(8192, end + 1 - i));
                out.flush();
                if (pause > 0)
                    Thread.sleep(pause);
            }
        } catch (Exception e) {
            // the client went away
        }
        ex.close();
    }
}
