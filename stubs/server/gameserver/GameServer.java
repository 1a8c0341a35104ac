// Stand-in for the game's score and rank server (score.php and rank.php), which is not rebuilt.
// A JDK HttpServer on a loopback port that checks each report's hash, keeps the best reported
// score per player code and mode, and answers rank.php with that code's place in its mode.
// down(true) makes it answer every request with 503, as a server under maintenance does.
// The app's URLs stay as written: pointAppHere() sets the JVM's http proxy to this server,
// which sees the absolute URLs.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public final class GameServer {

    // The secret that the app's reports are signed with
    private static final String SECRET = "YOUR_SCORE_SECRET";

    private final HttpServer server;
    private volatile boolean down;
    // mode -> player code -> best score
    private final Map<String, Map<String, Integer>> best = new HashMap<>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/onebrain/score.php", unlessDown(this::score));
        server.createContext("/onebrain/rank.php", unlessDown(this::rank));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void pointAppHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void down(boolean down) {
        this.down = down;
    }

    private HttpHandler unlessDown(HttpHandler page) {
        return exchange -> {
            if (down) {
                answer(exchange, 503, "down for maintenance");
            } else {
                page.handle(exchange);
            }
        };
    }

    public synchronized Integer best(String code, int mode) {
        return best.getOrDefault(String.valueOf(mode), Map.of()).get(code);
    }

    private void score(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        for (String name : new String[] {"code", "score", "mode", "game", "hash"}) {
            if (query.get(name) == null || query.get(name).isEmpty()) {
                answer(exchange, 400, "missing " + name);
                return;
            }
        }
        if (!query.get("hash").equals(sha256(query.get("code") + query.get("score") + query.get("game") + SECRET))) {
            answer(exchange, 403, "bad hash");
            return;
        }
        int score;
        try {
            score = Integer.parseInt(query.get("score"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "bad score");
            return;
        }
        synchronized (this) {
            best.computeIfAbsent(query.get("mode"), mode -> new HashMap<>())
                    .merge(query.get("code"), score, Math::max);
        }
        answer(exchange, 200, "OK");
    }

    private void rank(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String text;
        synchronized (this) {
            Map<String, Integer> scores = best.getOrDefault(query.get("mode"), Map.of());
            Integer own = scores.get(query.get("code"));
            if (own == null) {
                text = "No rank yet";
            } else {
                long higher = scores.values().stream().filter(other -> other > own).count();
                text = "Rank " + (higher + 1) + " of " + scores.size();
            }
        }
        answer(exchange, 200, text);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
