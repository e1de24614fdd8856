/*
 * Runs a throwaway HTTP server on the loopback address that returns fixed bodies for given paths.
 * The constructor registers each path and body pair and starts the server. url builds a full
 * address from the chosen port, and close stops it, so try-with-resources bounds its life.
 */
package com.ixvabex.imoce;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A local HTTP server answering canned bodies by path (status 500 for paths starting /500). */
public final class Canned implements AutoCloseable {
    private final HttpServer server;

    public Canned(String... pathsAndBodies) throws Exception {
        // Port 0 lets the system pick a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments alternate path then body; an odd count throws ArrayIndexOutOfBoundsException
        // when the last path has no body.
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            String path = pathsAndBodies[i];
            byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(path, exchange -> {
                // The status depends only on the registered path; the fixed body length is sent as
                // Content-Length before the bytes.
                exchange.sendResponseHeaders(path.startsWith("/500") ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void close() {
        // Stops at once without waiting for open exchanges, so later requests to its URLs fail to
        // connect.
        server.stop(0);
    }
}
