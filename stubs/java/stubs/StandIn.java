// Stand-in helper, no product counterpart: a plain JDK HttpServer on one loopback address, with
// query parsing, JSON answers and the generated pictures that the catalogue rows name.
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Serves one loopback address: each request first tries the generated catalogue pictures, then the
 * subclass's handle, else gets a 404, and any exception becomes a 500 carrying its text.
 */
abstract class StandIn implements AutoCloseable {
    final Catalogue catalogue;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; });

    /** Binds host:port (0 for a free port) and starts. */
    StandIn(Catalogue catalogue, String name, String host, int port) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(host, port), 64);
        server.createContext("/", ex -> {
            try { if (!image(ex) && !handle(ex, ex.getRequestURI().getRawPath(), query(ex))) send(ex, 404, "text/plain", "Introuvable"); }
            catch (Exception e) { try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { } }
            finally { ex.close(); }
        });
        server.setExecutor(threads);
        server.start();
        System.out.println("Stand-in " + name + " : " + base());
    }

    /** Answers the request, or returns false for a 404. */
    abstract boolean handle(HttpExchange ex, String path, Map<String, String> query) throws Exception;

    /** http://host:port, with the port bound. */
    String base() { return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort(); }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            // A key given twice keeps its last value, and a pair without = maps to an empty
            // string.
            q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : (type.startsWith("application/json") ? Json.write(body) : body.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static boolean json(HttpExchange ex, int status, Object body) throws IOException { send(ex, status, "application/json; charset=utf-8", body); return true; }

    /** /images/{poster|backdrop|logo}-{id}.png of a catalogue row. */
    private boolean image(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/images/(poster|backdrop|logo)-(\\d+)\\.png").matcher(ex.getRequestURI().getPath());
        if (!m.matches() || catalogue.find("live", m.group(2)) == null && catalogue.find("movie", m.group(2)) == null && catalogue.find("series", m.group(2)) == null) return false;
        String kind = m.group(1);
        send(ex, 200, "image/png", Media.png(kind.equals("poster") ? 40 : 64, kind.equals("poster") ? 60 : kind.equals("logo") ? 64 : 36, kind + m.group(2)));
        return true;
    }

    @Override public void close() { server.stop(0); threads.shutdownNow(); }
}
