package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in: the one local HTTP server that replaces every server the app calls. The app reaches
 * it through its one setting, the system property listok.server (App.server), which makes a URL's
 * host the first segment of its path; each replacement answers the paths it knows.
 */
public final class ReplacementServer {
    private static HttpServer server;

    /**
     * Starts the server once, on a free port of this machine, and returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    respond(exchange);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        String path = uri.indexOf('/', 1) < 0 ? "/" : uri.substring(uri.indexOf('/', 1));
        String base = start() + uri.substring(0, uri.length() - path.length());
        String body = read(exchange.getRequestBody());
        Object reply;
        try {
            reply = AdServer.handle(base, path, body);
            if (reply == null) {
                reply = AppBackend.handle(path, body);
            }
            if (reply == null) {
                reply = ImageSearchServer.handle(base, path, exchange.getRequestURI().getRawQuery());
            }
        } catch (Exception e) {
            reply = null;
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply
                : (reply == null ? "not found" : (String) reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png"
                : reply != null && ((String) reply).startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
