/*
 * Stand-in for the share pages, storage buckets and vendor APIs that NetworkFiles' allowlists name
 * (share sites, asset buckets, the vendor API hosts), which this machine cannot reach: a server on
 * 127.0.0.1 that serves one folder. A request is answered with the file at its path (Content-Type
 * from the file's extension), or 404 when there is none; a PUT or POST body is kept beside it as
 * <path>.sent, and with no file at its path it is answered {"received": <bytes>}. Every https
 * connection of this JVM, whose names resolve only through the hosts file it is given, is carried
 * to the newest such server. Used by the starter and the tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VendorHosts {

    private static final String PORT = "stubs.vendor.port";

    private static final Map<String, String> TYPES = Map.of(
        "html", "text/html; charset=utf-8", "json", "application/json", "sse", "text/event-stream",
        "m3u8", "application/vnd.apple.mpegurl", "mp4", "video/mp4");

    /** The folder served. */
    public final File folder;

    /** Each request's headers, in the order the requests came. */
    public final List<Map<String, List<String>>> headers = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** Serves the given folder, or a new empty one when it is null. */
    public VendorHosts(final String folder) {

        try {
            this.folder = folder == null ? Files.createTempDirectory("vendor").toFile() : new File(folder);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        server.createContext("/", this::answer);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(final URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier server in this JVM; it reads the port of the newest one.
        }

    }

    private void answer(final HttpExchange exchange) throws IOException {

        headers.add(Map.copyOf(exchange.getRequestHeaders()));
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        byte[] body = null;
        if (exchange.getRequestMethod().matches("PUT|POST")) {
            byte[] sent = exchange.getRequestBody().readAllBytes();
            File kept = new File(folder, path + ".sent");
            kept.getParentFile().mkdirs();
            Files.write(kept.toPath(), sent);
            body = ("{\"received\":" + sent.length + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", TYPES.get("json"));
        }
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1),
                URLConnection.getFileNameMap().getContentTypeFor(name));
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();

    }

    public void stop() {

        server.stop(0);

    }

}
