/*
 * Stand-in for the app's update server (it cannot be had here): a plain Java program on the JDK's
 * HttpServer. GET /update?package=&ver=&channel= answers whether the latest version it was started
 * with is newer than ver, in the JSON that ezy.boost.update.UpdateManager reads.
 * Run: java -cp target/classes updateserver.UpdateServer PORT LATEST_VERSION
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/update, latest " + args[1]);
    }

    /** Port 0 takes a free port; the caller stops the server. */
    public static HttpServer start(int port, final String latest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", exchange -> answer(exchange, latest));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String latest) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String ver = query.get("ver");
        int status = 200;
        String body;
        if (ver == null || query.get("package") == null) {
            status = 400;
            body = "{\"error\":\"package and ver are required\"}";
        } else {
            boolean newer = compare(latest, ver) > 0;
            body = "{\"hasUpdate\":" + newer
                    + ",\"versionName\":\"" + latest + "\""
                    + ",\"updateContent\":\"Version " + latest + " is available.\""
                    + ",\"url\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/download/" + query.get("package") + "-" + latest + ".apk\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Dotted versions compared part by part as numbers: 1.10 is newer than 1.9. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
