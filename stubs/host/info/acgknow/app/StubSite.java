// Stand-in for the web site that the app wraps and for the config, version and announcement texts
// that its hidden settings point at: a small HTTP server on 127.0.0.1 serving the files of
// stubs/site/. Files under /config/ are served encrypted as the app expects them (AES/CBC under the
// key setting and MainActivity.FALLBACK_IV, then Base64); {base} in a text file stands for this
// site's address and {other} for the same server under another host name. start() points the
// NativeHelper settings at it.
package info.acgknow.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubSite implements HttpHandler {
    /** The AES key setting of the runs against this site. */
    public static final String KEY = "stub-site-key-16";
    private static final File ROOT = new File("stubs/site");
    private static final Pattern LISTING = Pattern.compile("/page/(\\d+)/");

    public final HttpServer server;
    public final String base;

    private StubSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the site and points the app's settings at it. */
    public static StubSite start() throws IOException {
        StubSite site = new StubSite();
        System.setProperty("app.key", KEY);
        System.setProperty("app.primaryUrl", site.base + "/config/home.txt");
        System.setProperty("app.fallbackUrl", site.base + "/config/home.txt");
        System.setProperty("app.versionUrlPrimary", site.base + "/config/version.txt");
        System.setProperty("app.versionUrlFallback", site.base + "/config/version.txt");
        System.setProperty("app.announcementUrl", site.base + "/config/announcement.html");
        return site;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/wp-login.php")) {
            // A post logs in, action=logout logs out; both lead back home.
            if ("POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Set-Cookie", "wordpress_logged_in_stub=user; Path=/");
            } else if (query != null && query.contains("action=logout")) {
                exchange.getResponseHeaders().add("Set-Cookie", "wordpress_logged_in_stub=; Max-Age=0; Path=/");
            }
            exchange.getResponseHeaders().add("Location", base + "/");
            send(exchange, 302, new byte[0]);
            return;
        }
        Matcher listing = LISTING.matcher(path);
        File file = listing.matches() ? new File(ROOT, "page.html") : new File(ROOT, path.endsWith("/") ? path + "index.html" : path);
        if (!file.isFile() || path.contains("..")) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base)
                .replace("{other}", base.replace("127.0.0.1", "localhost"));
        if (listing.matches()) {
            int page = Integer.parseInt(listing.group(1));
            text = text.replace("{page}", "" + page).replace("{next}", "" + (page + 1)).replace("{after}", "" + (page + 2));
        }
        byte[] body = (path.startsWith("/config/") ? encrypt(text) : text).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType(file.getName()));
        send(exchange, 200, body);
    }

    /** The AES text that MainActivity.decrypt reads. */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(MainActivity.FALLBACK_IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".txt")) return "text/plain; charset=UTF-8";
        return "text/html; charset=UTF-8";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
