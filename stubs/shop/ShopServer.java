// Stand-in for the shop's mobile web service (the PrestaShop module the app talks to), for tests and the start
// example: a small HTTP server on loopback at the port of the manifest's ws_url. It loads stubs/shop/shop.json and
// keeps guests, customers, carts, orders and the modules' state in memory; every reply is computed from the request
// and that state. Replies are JSON in the shape of the app's response classes; large ones go zipped when the app
// says it can read them.
package shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the web-service path on loopback: a POST there is parsed as multipart or URL-encoded
 * form, and service records the method and its fields under this object's lock, answers a wrong
 * ws_key with a top-level error, and otherwise runs Shop.call under the shop's lock and wraps the
 * result in an envelope carrying hasError. A ShopError becomes a top-level error or an error
 * inside data, depending on its topLevel flag. Each web-service reply waits LATENCY_MILLIS and is
 * zipped only when the request sent zip=1 and the reply is longer than ZIP_THRESHOLD characters.
 * Paths under /img/ get PNGs, other GETs get a small HTML page naming the shop, anything else gets
 * 404, and a RuntimeException gets 500 with its text.
 */
public class ShopServer {
    public static final int ZIP_THRESHOLD = 4096;
    /** Answers take about as long as a real shop's over the network, so a screen is laid out before its reply. */
    public static final int LATENCY_MILLIS = 150;

    public Shop shop;
    public final int port;
    public final String path;
    private HttpServer server;
    /** Every method the app called, in order (read by tests). */
    public final List<String> calls = new ArrayList<>();
    /** The fields of the last request of each method (read by tests). */
    public final Map<String, Map<String, String>> lastFields = new HashMap<>();

    public ShopServer(Shop shop, int port, String path) {
        this.shop = shop;
        this.port = port;
        this.path = path;
    }

    /** The shop of shop.json, at the port and path of the manifest's ws_url. */
    public static ShopServer fromManifest() throws IOException {
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("android:name=\"ws_url\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) throw new IOException("no ws_url in the manifest");
        URI uri = URI.create(m.group(1));
        return new ShopServer(Shop.load(new File("stubs/shop/shop.json")), uri.getPort(), uri.getPath());
    }

    public ShopServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized void clearCalls() {
        calls.clear();
        lastFields.clear();
    }

    /** Requests being answered now (read by tests, which let them finish before the next test). */
    public final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();
    /** When the last request was answered (System.currentTimeMillis). */
    public volatile long lastAnswered;

    private void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            String requested = ex.getRequestURI().getPath();
            if (requested.equals(path) && "POST".equals(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                Map<String, String> fields = new LinkedHashMap<>();
                Map<String, byte[]> files = new LinkedHashMap<>();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data"))
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
                else
                    parseForm(new String(body, StandardCharsets.UTF_8), fields);
                String reply = service(fields, files).replace("{shop_url}", "http://localhost:" + port);
                try {
                    Thread.sleep(LATENCY_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                boolean zip = "1".equals(fields.get("zip")) && reply.length() > ZIP_THRESHOLD;
                send(ex, 200, zip ? "application/zip" : "application/json; charset=utf-8",
                        zip ? zip(reply) : reply.getBytes(StandardCharsets.UTF_8));
            } else if (requested.startsWith("/img/")) {
                send(ex, 200, "image/png", Images.png(requested));
            } else if ("GET".equals(ex.getRequestMethod()) && !requested.equals(path)) {
                String html = "<html><body><h1>" + shop.settings.get("shop_name").getAsString() + "</h1><p>" + requested + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            lastAnswered = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    /** Answers one web-service call: the method's data inside the ResponseCore envelope. */
    public String service(Map<String, String> fields, Map<String, byte[]> files) {
        String method = fields.get("method");
        synchronized (this) {
            calls.add(method);
            lastFields.put(method, fields);
        }
        JsonObject reply = new JsonObject();
        if (!shop.settings.get("ws_key").getAsString().equals(fields.get("ws_key"))) {
            reply.addProperty("hasError", true);
            reply.add("errors", Shop.list("Invalid web service key."));
            return reply.toString();
        }
        synchronized (shop) {
            Shop.Request req = shop.new Request(fields, files);
            try {
                JsonObject data = shop.call(method, req);
                data.addProperty("hasError", false);
                reply.addProperty("hasError", false);
                JsonElement top = data.remove("top_level");
                if (top != null)
                    for (Map.Entry<String, JsonElement> e : top.getAsJsonObject().entrySet()) reply.add(e.getKey(), e.getValue());
                reply.add("data", data);
            } catch (Shop.ShopError e) {
                JsonObject data = new JsonObject();
                if (e.topLevel) {
                    reply.addProperty("hasError", true);
                    reply.add("errors", Shop.list(e.getMessage()));
                } else {
                    data.addProperty("hasError", true);
                    data.add("errors", Shop.list(e.getMessage()));
                    reply.addProperty("hasError", false);
                }
                reply.add("data", data);
            }
            req.envelope(reply);
        }
        return reply.toString();
    }

    private static byte[] zip(String reply) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("reply.json"));
            z.write(reply.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String body, Map<String, String> fields) {
        try {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                fields.put(k, v);
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (headers.contains("filename=\""))
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            else
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** Starts the shop of shop.json until the process ends. */
    public static void main(String[] args) throws Exception {
        ShopServer s = fromManifest().start();
        System.out.println("shop on http://localhost:" + s.port + s.path);
    }
}
