/*
 * A stand-in for the ad network's servers that the library names (the report endpoint
 * rcv.adnet.example, its API and its image host), which cannot be had here. JDK only; run as
 *   java stubs/AdNetStandIn.java PORT FOLDER
 * It listens on 127.0.0.1:PORT, where the library's requests arrive through http.proxyHost and
 * http.proxyPort. A GET for a file in FOLDER answers with the file, a POST answers with the body
 * it was sent, anything else answers 200 with an empty body. Each request is printed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AdNetStandIn {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("AdNetStandIn listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request.length);
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            body = request;
        } else if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
