package com.velterex.songspop;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the host of the app's tracks in the tests: serves stubs/tracks on this machine.
 * "/page" answers text/html, "/slow/NAME" sends NAME a kilobyte every 100 ms, a missing file 404.
 */
final class TrackServer {
    private TrackServer() {
    }

    /** Null when the port is taken, e.g. by the README's track server, which serves the same files. */
    static HttpServer start(int port) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return null;
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            File file = new File("stubs/tracks", path.substring(slow ? 6 : 1));
            byte[] body = path.equals("/page") ? "<html></html>".getBytes()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (slow) Thread.sleep(100);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }
}
