/*
 * Stand-in for the collection server that the library uploads to and syncs its config from, which
 * can't be had here. JDK alone:
 *   java stubs/server/collector/CollectionServer.java PORT CONFIG UPLOADS
 * GET /config answers the text of the file CONFIG ({} when it is missing); POST /upload appends the
 * body as one line to the file UPLOADS, prints it and answers 200.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class CollectionServer {
    public static void main(String[] args) throws IOException {
        final Path config = Paths.get(args[1]);
        final Path uploads = Paths.get(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/config", exchange ->
                answer(exchange, Files.exists(config) ? Files.readAllBytes(config) : "{}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/upload", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Files.write(uploads, (body + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println(body);
            answer(exchange, new byte[0]);
        });
        server.start();
        System.out.println("collection server on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
