/*
 * A JUnit rule that starts an HTTP server on a free local port before the tests and stops it
 * afterwards. While it runs, the JVM's http.proxyHost and http.proxyPort point at it, so
 * plain-HTTP requests to fixed hosts also land here. Each request is recorded in requests, which
 * tests search with await, and tests register canned bodies in files by path.
 */
package com.elvenor.advlib.__remote__;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;

/**
 * The far end of the tests, on 127.0.0.1. Each request is recorded as "METHOD URI CONTENT-TYPE
 * X-ADV BODY". A path put in files answers its bytes; /code/N answers N (302 to /echo) and /echo
 * and /trace answer 200, all with the record; anything else answers 404. The fixed hosts reach it through the proxy
 * settings while it runs.
 */
public class LocalServer extends ExternalResource {
    /**
     * Concurrent collections are used because the server thread writes them while test threads
     * read them.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port; url and the proxy settings read it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    protected void after() {
        stop();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // The proxy settings are cleared first, so no later connection is sent to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Waits for a recorded request that contains each of the parts. */
    public String await(String... parts) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, and then fails the test. The final
        // return only satisfies the compiler.
        for (int tries = 0; tries < 100; tries++) {
            for (String request : requests) {
                boolean all = true;
                for (String part : parts) {
                    // &= evaluates every part, and a request matches only when it contains all of
                    // them.
                    all &= request.contains(part);
                }
                if (all) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        fail("no request with " + String.join(", ", parts) + " in " + requests);
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Absent headers appear as the text "null" in the record.
        String record = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                + exchange.getRequestHeaders().getFirst("X-Adv") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(record);
        byte[] body = new byte[0];
        int code = 404;
        if (files.containsKey(path)) {
            code = 200;
            body = files.get(path);
        } else if (path.startsWith("/code/")) {
            // Any /code/N path also gets a Location header pointing to /echo, which only matters
            // for 3xx codes such as 302.
            code = Integer.parseInt(path.substring(6));
            body = record.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Location", url("/echo"));
        } else if (path.equals("/echo") || path.equals("/trace")) {
            code = 200;
            body = record.getBytes(StandardCharsets.UTF_8);
        }
        // -1 tells the server there is no body. A 204 must not send one, and with 0 an empty body
        // would be sent chunked instead.
        exchange.sendResponseHeaders(code, code == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
