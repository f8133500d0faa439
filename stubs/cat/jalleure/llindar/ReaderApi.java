/*
 * Stand-in for the game server's reader API, which cannot be had here: an HTTP server on
 * loopback and a free port. GET /api/state looks the X-Reader-Token header up in the registry of
 * readers read from stubs/readers.tsv (token, reader id and role, one reader a line) and answers
 * 200 with {"reader":{"id":…,"role":…}} for a known token and 401 for an unknown one. start()
 * points the app's llindar.readerApi setting at it.
 */
package cat.jalleure.llindar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class ReaderApi {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        Map<String, String[]> readers = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/readers.tsv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3) readers.put(fields[0], new String[] {fields[1], fields[2]});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/state", exchange -> {
            String[] reader = readers.get(exchange.getRequestHeaders().getFirst("X-Reader-Token"));
            int status = reader == null ? 401 : 200;
            byte[] body = reader == null ? new byte[0] : ("{\"reader\":{\"id\":\"" + reader[0]
                + "\",\"role\":\"" + reader[1] + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("llindar.readerApi",
            "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/api/state");
    }
}
