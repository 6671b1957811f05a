/*
 * StandInServer: a local stand-in for the servers the Rage Comics app talks to, for tests and the
 * start command. It plays reddit (the r/fffffffuuuuuuuuuuuu JSON listings and by_id), the image
 * hosts (i.imgur.com, i.eho.st, thumbs.redditmedia.com, promotion icons, the custom ad banner) and
 * the BraviBex ad mediation / telemetry servers (config, custom ad, install / session / impression /
 * click pings). Every answer is built from the files under stubs/data.
 *
 * Start it from the project root (JDK 17, single-file source launch, root for ports 80 and 443):
 *     java stubs/server/StandInServer.java [keystore.p12 password]
 * It listens on 127.0.0.1:80 and, given a PKCS12 keystore, with TLS on 127.0.0.1:443 (the BraviBex
 * servers are reached over https); both route by path whatever the Host header. stubs/run.sh makes
 * a self-signed keystore for the BraviBex host names and a trust store that the app's JVM is
 * given. The app's host names reach it through stubs/hosts, handed to the app's JVM with
 * -Djdk.net.hosts.file=stubs/hosts.
 *
 * Routes:
 *   GET /r/fffffffuuuuuuuuuuuu/hot.json, /.json   posts by a "hot" rank (score damped by age)
 *   GET /r/fffffffuuuuuuuuuuuu/new.json           posts by created_utc, newest first
 *   GET /r/fffffffuuuuuuuuuuuu/top.json           posts by score, highest first
 *       paged with ?after=t3_<id> and limit=N (default 4); "after" is null on the last page
 *   GET /by_id/t3_<id>.json                       listing with that one post (empty if unknown)
 *   GET /api/v1/config                            stubs/data/config.json
 *   GET /api/v1/custom                            stubs/data/custom.json, recorded as a PING line
 *   POST|GET /api/v1/install|session|impression|click   200, printed as "PING <path> <params>"
 *       (the /api/v1/ routes answer over https only, as the BraviBex servers do; 403 over http)
 *   GET /stub/pings                               the PING lines recorded so far, as text/plain
 *   GET any path ending in <name>.png             stubs/data/images/<name>.png, if present
 *   anything else                                 404
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final Path DATA = Path.of("stubs", "data");
    static final int DEFAULT_LIMIT = 4;
    static final String JSON = "application/json; charset=UTF-8";
    static final String TEXT = "text/plain; charset=UTF-8";

    static final Pattern LISTING = Pattern.compile("/r/fffffffuuuuuuuuuuuu/(hot|new|top)?\\.json");
    static final Pattern BY_ID = Pattern.compile("/by_id/t3_([A-Za-z0-9]+)\\.json");
    static final Pattern IMAGE = Pattern.compile(".*/([A-Za-z0-9_.-]+\\.png)");
    static final Set<String> PINGS = Set.of(
            "/api/v1/install", "/api/v1/session", "/api/v1/impression", "/api/v1/click");

    // Only the fields the server needs are read from each posts.jsonl line; the line is emitted as-is.
    static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    static final Pattern SCORE = Pattern.compile("\"score\"\\s*:\\s*(-?\\d+)");
    static final Pattern CREATED = Pattern.compile("\"created_utc\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)");

    static final List<String> recordedPings = Collections.synchronizedList(new ArrayList<>());

    record Post(String id, long score, double created, String json) {}

    record Reply(int status, String type, byte[] body) {
        static Reply of(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StandInServer listening on http://127.0.0.1:80/ (data: " + DATA.toAbsolutePath() + ")");
        if (args.length == 2) {
            char[] password = args[1].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[0])) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls));
            secure.createContext("/", StandInServer::handle);
            secure.setExecutor(Executors.newCachedThreadPool());
            secure.start();
            System.out.println("StandInServer listening on https://127.0.0.1:443/");
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = path.startsWith("/api/") && !(ex instanceof HttpsExchange)
                    ? Reply.of(403, TEXT, "https only\n")
                    : route(path, query, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.of(500, TEXT, "stand-in error: " + e + "\n");
        }
        System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + " "
                + ex.getRequestURI() + " -> " + reply.status());
        ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean empty = reply.body().length == 0 || method.equals("HEAD");
        ex.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    static Reply route(String path, String query, String body) throws IOException {
        Matcher m = LISTING.matcher(path);
        if (m.matches()) {
            Map<String, String> params = parseParams(query);
            String sort = m.group(1) == null ? "hot" : m.group(1);
            return Reply.of(200, JSON, listing(sorted(loadPosts(), sort), params.get("after"), limit(params)));
        }
        m = BY_ID.matcher(path);
        if (m.matches()) {
            List<Post> found = new ArrayList<>();
            for (Post p : loadPosts()) {
                if (p.id().equals(m.group(1))) {
                    found.add(p);
                }
            }
            return Reply.of(200, JSON, listing(found, null, 1));
        }
        if (path.equals("/api/v1/config")) {
            return file(DATA.resolve("config.json"), JSON);
        }
        if (path.equals("/api/v1/custom")) {
            record(path, query, body);
            return file(DATA.resolve("custom.json"), JSON);
        }
        if (PINGS.contains(path)) {
            record(path, query, body);
            return Reply.of(200, TEXT, "ok\n");
        }
        if (path.equals("/stub/pings")) {
            StringBuilder sb = new StringBuilder();
            synchronized (recordedPings) {
                for (String line : recordedPings) {
                    sb.append(line).append('\n');
                }
            }
            return Reply.of(200, TEXT, sb.toString());
        }
        m = IMAGE.matcher(path);
        if (m.matches()) {
            // Images go out as application/octet-stream on purpose: the SDK fetches banners with
            // URL.getContent() and casts the result to InputStream, which is what Android returns.
            // On the JVM, getContent() turns an image/* response into an AWT ImageProducer instead,
            // so that cast would fail; octet-stream makes the JVM hand back the stream as well.
            return file(DATA.resolve("images").resolve(m.group(1)), "application/octet-stream");
        }
        return notFound();
    }

    static void record(String path, String query, String body) {
        String params = describeParams(query, body);
        String line = "PING " + path + (params.isEmpty() ? "" : " " + params);
        recordedPings.add(line);
        System.out.println(line);
    }

    static Reply notFound() {
        return Reply.of(404, TEXT, "not found\n");
    }

    static Reply file(Path file, String type) throws IOException {
        return Files.isRegularFile(file) ? new Reply(200, type, Files.readAllBytes(file)) : notFound();
    }

    static List<Post> loadPosts() throws IOException {
        List<Post> posts = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("posts.jsonl"), StandardCharsets.UTF_8)) {
            line = line.trim();
            Matcher id = ID.matcher(line), score = SCORE.matcher(line), created = CREATED.matcher(line);
            if (line.isEmpty() || !id.find() || !score.find() || !created.find()) {
                continue;
            }
            posts.add(new Post(id.group(1), Long.parseLong(score.group(1)),
                    Double.parseDouble(created.group(1)), line));
        }
        return posts;
    }

    static List<Post> sorted(List<Post> posts, String sort) {
        Comparator<Post> newest = Comparator.comparingDouble(Post::created).reversed();
        switch (sort) {
            case "new" -> posts.sort(newest);
            case "top" -> posts.sort(Comparator.comparingLong(Post::score).reversed().thenComparing(newest));
            default -> {
                // hot: score divided by (age in hours + 2)^1.5, age counted from the newest post so
                // the order does not drift with the clock.
                double latest = posts.stream().mapToDouble(Post::created).max().orElse(0);
                // Reddit's own hot rank adds a log of the score to the posting time rather than
                // dividing the score by age, so this order can differ from the site's.
                posts.sort(Comparator.comparingDouble((Post p) ->
                        -p.score() / Math.pow((latest - p.created()) / 3600.0 + 2, 1.5)).thenComparing(newest));
            }
        }
        return posts;
    }

    /** One page of a reddit-style listing: the posts after the given "t3_<id>", at most limit of them. */
    static String listing(List<Post> posts, String after, int limit) {
        int start = 0;
        if (after != null && !after.isEmpty()) {
            String afterId = after.startsWith("t3_") ? after.substring(3) : after;
            start = posts.size(); // an unknown token gives an empty last page
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).id().equals(afterId)) {
                    start = i + 1;
                }
            }
        }
        int end = Math.min(posts.size(), start + limit);
        StringBuilder sb = new StringBuilder("{\"kind\": \"Listing\", \"data\": {\"after\": ");
        sb.append(end < posts.size() ? "\"t3_" + posts.get(end - 1).id() + "\"" : "null");
        sb.append(", \"children\": [");
        for (int i = start; i < end; i++) {
            sb.append(i > start ? ", " : "").append("{\"kind\": \"t3\", \"data\": ").append(posts.get(i).json()).append('}');
        }
        return sb.append("]}}\n").toString();
    }

    static int limit(Map<String, String> params) {
        try {
            return Math.max(1, Math.min(100, Integer.parseInt(params.getOrDefault("limit", ""))));
        } catch (NumberFormatException e) {
            return DEFAULT_LIMIT;
        }
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    /** Query and form parameters as one line "a=1&b=2", decoded, with any line breaks flattened. */
    static String describeParams(String query, String body) {
        Map<String, String> params = parseParams(query);
        params.putAll(parseParams(body.trim()));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString().replaceAll("[\r\n]+", " ");
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
