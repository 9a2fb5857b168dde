/*
 * Serves generated bytes over HTTP on a free loopback port so downloads run against real sockets.
 * add makes a body from a Random seeded with the size, so equal sizes give equal bytes, stores it
 * under the name including any query, and returns its URL. handle looks up the request path in
 * files, records the first Range header per name, and streams the body from the chosen start. A
 * cached thread pool runs the requests, so several downloads are served at once.
 */
package cx.ath.hmhr.mobvideo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * An HTTP server on loopback serving bytes by name and query: 404 for an unknown name,
 * "Range: bytes=N-" answered with 206 or 416 unless ignoreRange, and with a pause after each 4 KB
 * when slow.
 */
public class Server implements HttpHandler {
    /**
     * Keyed by the path after its leading slash, query included, for example "a.mp4?v=2".
     */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** The Range header of the first request for each name. */
    public final Map<String, String> ranges = new HashMap<String, String>();
    /**
     * Read on each request, so a change applies to the next request.
     */
    public boolean ignoreRange = false;
    public boolean slow = false;
    private final HttpServer server;

    public Server() throws IOException {
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this);
        server.start();
    }

    public String add(String name, int size) {
        byte[] body = new byte[size];
        new Random(size).nextBytes(body);
        files.put(name, body);
        return url(name);
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The raw URI minus its slash, so "/a.mp4?v=2" looks up "a.mp4?v=2".
        String name = exchange.getRequestURI().toString().substring(1);
        byte[] body = files.get(name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.putIfAbsent(name, range);
        int from = 0;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (range != null && !ignoreRange && (from = Integer.parseInt(range.replaceAll("\\D", ""))) >= body.length) {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(416, -1);
        } else if (range != null && !ignoreRange) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            // For example from 4000 of 10000: Content-Range "bytes 4000-9999/10000" and a length
            // of 6000.
            exchange.sendResponseHeaders(206, body.length - from);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        OutputStream out = exchange.getResponseBody();
        // Writes from the range start in 4096-byte chunks, flushing each so the client sees steady
        // progress; with no body, or with from at or past the end, nothing is written.
        for (int i = from; body != null && i < body.length; i += 4096) {
            out.write(body, i, Math.min(4096, body.length - i));
            out.flush();
            if (slow) {
                Device.sleep(50);
            }
        }
        exchange.close();
    }
}
