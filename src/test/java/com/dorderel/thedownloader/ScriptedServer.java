package com.dorderel.thedownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * HTTP server on 127.0.0.1 whose answers the test writes, for what TestServer cannot give:
 * redirects, echoes of a POST body, a 200 to a ranged request.
 */
public class ScriptedServer {
    private final HttpServer server;

    public ScriptedServer(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void reply(HttpExchange ex, int status, byte[] body, String... headerPairs) throws IOException {
        for (int i = 0; i + 1 < headerPairs.length; i += 2)
            ex.getResponseHeaders().add(headerPairs[i], headerPairs[i + 1]);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
