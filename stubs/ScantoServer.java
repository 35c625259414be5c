// ScantoServer: a small in-memory stand-in for the image-recognition server the Scanto SDK talks to.
// It exists for the SDK's tests and for local runs; it is NOT the real service.
// Run from the project root:  java stubs/ScantoServer.java PORT APP_KEY APP_SECRET [TOKEN_TTL_SECONDS]
// JDK 17 only. Every response is HTTP 200 with a JSON body carrying "code" (0 = success) and "message".

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.net.http.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ScantoServer {
    static final int MAX_DISTANCE = 10; // Hamming distance (of 64 bits) still counted as a match
    static final Object LOCK = new Object(); // guards all mutable state below
    static final SecureRandom RANDOM = new SecureRandom();
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();

    record Item(String id, String collectionId, String name, String file, String url, String html,
                List<Object> ocr, int width, int height, long hash) {}
    record Raw(String contentType, byte[] bytes) {} // a non-JSON response (catalogue image, avatar)
    static final class User { String id, email, password, name; Object gender, birthdate; byte[] avatar; }

    static String appKey, appSecret, base;
    static long ttlMillis;
    static Path catalogueDir;
    static final Map<String, String> collections = new LinkedHashMap<>(); // id -> name
    static final List<Item> items = new ArrayList<>();
    static final Map<String, Long> appTokens = new HashMap<>();           // app token -> expiry (epoch ms)
    static final Map<String, User> users = new LinkedHashMap<>();         // user id -> user
    static final Map<String, String> userTokens = new HashMap<>();        // user token -> user id
    static final Map<String, List<Map<String, Object>>> history = new HashMap<>(); // Scanto-User-ID -> scans
    static final Set<String> scanIds = new HashSet<>();
    static final Map<String, String> reports = new HashMap<>();           // report id -> scan id

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/ScantoServer.java PORT APP_KEY APP_SECRET [TOKEN_TTL_SECONDS]");
            System.exit(2);
        }
        appKey = args[1];
        appSecret = args[2];
        ttlMillis = (args.length > 3 ? Long.parseLong(args[3]) : 3600) * 1000L;
        catalogueDir = findCatalogue();
        loadCatalogue();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScantoServer::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // a scan may fetch a fileUrl from this very server
        int port = server.getAddress().getPort(); // the real port, also when PORT is 0
        base = "http://127.0.0.1:" + port;
        server.start();
        System.out.println("ScantoServer listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    // ---------------------------------------------------------------- catalogue and image hash

    static Path findCatalogue() {
        List<Path> candidates = new ArrayList<>();
        if (System.getenv("SCANTO_CATALOGUE") != null) candidates.add(Path.of(System.getenv("SCANTO_CATALOGUE")));
        String src = System.getProperty("jdk.launcher.sourcefile"); // set when run as a single-file program
        if (src != null) candidates.add(Path.of(src).toAbsolutePath().resolveSibling("catalogue"));
        candidates.add(Path.of("stubs", "catalogue"));
        for (Path p : candidates) if (Files.isRegularFile(p.resolve("catalogue.json"))) return p;
        throw new IllegalStateException("catalogue.json not found in " + candidates);
    }

    @SuppressWarnings("unchecked")
    static void loadCatalogue() throws IOException {
        Map<String, Object> c = (Map<String, Object>) Json.parse(Files.readString(catalogueDir.resolve("catalogue.json")));
        for (Map<String, Object> m : (List<Map<String, Object>>) c.get("collections"))
            collections.put(str(m, "id"), str(m, "name"));
        for (Map<String, Object> m : (List<Map<String, Object>>) c.get("items")) {
            BufferedImage img = ImageIO.read(catalogueDir.resolve(str(m, "file")).toFile());
            if (img == null) throw new IOException("cannot decode catalogue image " + str(m, "file"));
            Object ocr = m.get("ocr");
            items.add(new Item(str(m, "id"), str(m, "collectionId"), str(m, "name"), str(m, "file"), str(m, "url"),
                    str(m, "html"), ocr instanceof List ? (List<Object>) ocr : List.of(), img.getWidth(), img.getHeight(),
                    averageHash(img)));
        }
    }

    /** 8x8 average hash: box-average the luminance into 8x8 cells; bit = cell brighter than the mean cell. */
    static long averageHash(BufferedImage img) {
        if (img.getWidth() < 8 || img.getHeight() < 8) { // tiny images: scale up so every cell has a pixel
            BufferedImage big = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = big.createGraphics();
            g.drawImage(img, 0, 0, 8, 8, null);
            g.dispose();
            img = big;
        }
        int w = img.getWidth(), h = img.getHeight();
        double[] sum = new double[64];
        int[] count = new int[64];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y), cell = (int) ((long) y * 8 / h) * 8 + (int) ((long) x * 8 / w);
                double a = (argb >>> 24) / 255.0;
                double lum = 0.299 * ((argb >> 16) & 255) + 0.587 * ((argb >> 8) & 255) + 0.114 * (argb & 255);
                sum[cell] += lum * a + 255 * (1 - a); // transparent pixels count as white
                count[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < 64; i++) mean += (sum[i] /= count[i]) / 64;
        long hash = 0;
        for (int i = 0; i < 64; i++) if (sum[i] > mean) hash |= 1L << i;
        return hash;
    }

    // ---------------------------------------------------------------- HTTP plumbing and routing

    static void handle(HttpExchange ex) throws IOException {
        Object r;
        try {
            r = dispatch(ex);
        } catch (IllegalArgumentException e) {
            r = err(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            r = err(500, "internal error: " + e);
        }
        Raw raw = r instanceof Raw x ? x : new Raw("application/json; charset=utf-8", Json.write(r).getBytes(UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.contentType());
        ex.sendResponseHeaders(200, raw.bytes().length); // always 200: the outcome is in "code"
        try (OutputStream os = ex.getResponseBody()) { os.write(raw.bytes()); }
    }

    static Object dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT), path = ex.getRequestURI().getPath();
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Headers h = ex.getRequestHeaders();
        byte[] body = ex.getRequestBody().readAllBytes();
        System.err.println("ScantoServer: " + method + " " + path);

        if (method.equals("GET") && path.startsWith("/catalogue/")) return catalogueFile(path.substring(11));
        if (method.equals("GET") && path.startsWith("/avatars/")) synchronized (LOCK) { return avatarFile(path.substring(9)); }
        if (!path.startsWith("/app/v1/")) return err(404, "not found");
        String p = path.substring(7);
        synchronized (LOCK) {
            if (method.equals("POST") && p.equals("/auth")) return appAuth(obj(body));
            if (!authorized(h)) return err(401, "unauthorized");
        }
        if (method.equals("POST") && (p.equals("/scan") || p.startsWith("/scan/"))) return scan(h, p, body); // locks itself
        synchronized (LOCK) {
            switch (method + " " + p) {
                case "POST /user": return register(obj(body));
                case "POST /user/auth": return login(obj(body));
                case "DELETE /user/auth": return logout(h);
                case "GET /user": return withUser(h, ScantoServer::profile);
                case "PATCH /user": return withUser(h, u -> patchUser(u, obj(body)));
                case "POST /user/avatar": return withUser(h, u -> avatar(u, h, body));
                case "GET /collection": return collectionList();
                case "GET /history": return historyPage(h, query(ex.getRequestURI().getRawQuery()));
                case "POST /report": return report(obj(body));
                default:
                    if (method.equals("GET") && p.startsWith("/report/")) return reportStatus(decode(p.substring(8)));
                    return err(404, "not found");
            }
        }
    }

    static Map<String, Object> err(int code, String msg) { return with(new LinkedHashMap<>(), "code", code, "message", msg); }
    static Map<String, Object> ok() { return err(0, "ok"); }

    /** Adds key/value pairs to m (in order) and returns it. */
    static Map<String, Object> with(Map<String, Object> m, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String newToken() { return String.format("%040x", new BigInteger(160, RANDOM)); }
    static String newId() { return UUID.randomUUID().toString(); }
    static String decode(String s) { return URLDecoder.decode(s, UTF_8); }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.putIfAbsent(decode(p[0]), p.length > 1 ? decode(p[1]) : "");
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(byte[] body) {
        String s = new String(body, UTF_8).trim();
        if (s.isEmpty()) return new LinkedHashMap<>();
        if (Json.parse(s) instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new IllegalArgumentException("JSON object expected");
    }

    static String str(Map<String, Object> m, String key) { return m.get(key) == null ? null : m.get(key).toString(); }
    static boolean blank(String s) { return s == null || s.isBlank(); }

    static String userId(Headers h) { // the client may send Scanto-User-ID twice; the first one wins
        String id = h.getFirst("Scanto-User-ID");
        return id == null ? "" : id.trim();
    }

    // ---------------------------------------------------------------- app auth

    static Map<String, Object> appAuth(Map<String, Object> b) {
        if (!appKey.equals(str(b, "key")) || !appSecret.equals(str(b, "secret"))) return err(401, "invalid key or secret");
        String token = newToken();
        long expires = System.currentTimeMillis() + ttlMillis;
        appTokens.put(token, expires);
        return with(ok(), "token", token, "expireInMillis", expires);
    }

    /** "Authorization: Bearer base64(token)" with an issued, unexpired token. */
    static boolean authorized(Headers h) {
        String a = h.getFirst("Authorization");
        if (a == null || !a.trim().regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        try {
            Long expires = appTokens.get(new String(Base64.getDecoder().decode(a.trim().substring(7).trim()), UTF_8));
            return expires != null && expires > System.currentTimeMillis();
        } catch (IllegalArgumentException badBase64) {
            return false;
        }
    }

    // ---------------------------------------------------------------- users

    interface UserAction { Map<String, Object> apply(User u); }

    /** Runs action for the user logged in with header Scanto-User-Token. */
    static Map<String, Object> withUser(Headers h, UserAction action) {
        String token = h.getFirst("Scanto-User-Token");
        User u = token == null ? null : users.get(userTokens.get(token.trim()));
        return u == null ? err(401, "not logged in") : action.apply(u);
    }

    static Map<String, Object> profile(User u) {
        return with(ok(), "id", u.id, "email", u.email, "name", u.name, "gender", u.gender, "birthdate", u.birthdate,
                "avatar", u.avatar == null ? null : base + "/avatars/" + u.id + ".jpg");
    }

    static User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    static Map<String, Object> register(Map<String, Object> b) {
        String email = str(b, "email"), password = str(b, "password"), name = str(b, "name");
        if (blank(email) || blank(password) || blank(name)) return err(400, "email, password and name are required");
        if (byEmail(email) != null) return err(409, "email already registered");
        User u = new User();
        u.id = newId();
        u.email = email.trim();
        u.password = password;
        u.name = name;
        u.gender = b.get("gender");
        u.birthdate = b.get("birthdate");
        users.put(u.id, u);
        return profile(u);
    }

    static Map<String, Object> login(Map<String, Object> b) {
        String email = str(b, "email");
        User u = blank(email) ? null : byEmail(email);
        if (u == null || !u.password.equals(str(b, "password"))) return err(401, "wrong email or password");
        String token = newToken();
        userTokens.put(token, u.id);
        return with(profile(u), "token", token);
    }

    static Map<String, Object> logout(Headers h) {
        String token = h.getFirst("Scanto-User-Token");
        return token == null || userTokens.remove(token.trim()) == null ? err(401, "not logged in") : ok();
    }

    static Map<String, Object> patchUser(User u, Map<String, Object> b) {
        for (String key : List.of("email", "password", "name"))
            if (b.containsKey(key) && blank(str(b, key))) return err(400, key + " must not be empty");
        if (b.containsKey("email")) {
            User other = byEmail(str(b, "email"));
            if (other != null && other != u) return err(409, "email already registered");
            u.email = str(b, "email").trim();
        }
        if (b.containsKey("password")) u.password = str(b, "password");
        if (b.containsKey("name")) u.name = str(b, "name");
        if (b.containsKey("gender")) u.gender = b.get("gender");
        if (b.containsKey("birthdate")) u.birthdate = b.get("birthdate");
        return profile(u);
    }

    static Map<String, Object> avatar(User u, Headers h, byte[] body) {
        byte[] data = multipart(h.getFirst("Content-Type"), body).get("avatar");
        if (data == null || data.length == 0) return err(400, "multipart part \"avatar\" is required");
        u.avatar = data;
        return profile(u);
    }

    static Object avatarFile(String name) {
        User u = name.endsWith(".jpg") ? users.get(name.substring(0, name.length() - 4)) : null;
        if (u == null || u.avatar == null) return err(404, "no such avatar");
        boolean png = u.avatar.length > 3 && u.avatar[1] == 'P' && u.avatar[2] == 'N' && u.avatar[3] == 'G';
        return new Raw(png ? "image/png" : "image/jpeg", u.avatar);
    }

    static Object catalogueFile(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(catalogueDir.resolve(name)))
            return err(404, "no such file");
        String n = name.toLowerCase(Locale.ROOT);
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".json") ? "application/json" : "application/octet-stream";
        return new Raw(type, Files.readAllBytes(catalogueDir.resolve(name)));
    }

    // ---------------------------------------------------------------- collections, scans, history, reports

    static Map<String, Object> collectionList() {
        List<Object> result = new ArrayList<>();
        collections.forEach((id, name) -> result.add(with(new LinkedHashMap<>(), "id", id, "name", name)));
        return with(ok(), "total", result.size(), "result", result);
    }

    static Map<String, Object> scan(Headers h, String p, byte[] body) {
        String collection = p.startsWith("/scan/") ? decode(p.substring(6)) : null, fileUrl = null;
        String contentType = h.getFirst("Content-Type");
        byte[] image = null;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(contentType, body);
            String c = parts.containsKey("collectionId") ? new String(parts.get("collectionId"), UTF_8).trim() : "";
            if (collection == null && !c.isEmpty()) collection = c; // the path wins
            image = parts.get("image");
            if (image == null || image.length == 0) return err(400, "multipart part \"image\" is required");
        } else {
            Map<String, Object> b = obj(body);
            fileUrl = str(b, "fileUrl");
            if (collection == null && !blank(str(b, "collectionId"))) collection = str(b, "collectionId");
            if (blank(fileUrl)) return err(400, "an \"image\" part or a \"fileUrl\" is required");
        }
        if (collection != null && !collections.containsKey(collection)) return err(400, "unknown collection: " + collection);
        if (image == null) {
            try {
                image = fetch(fileUrl.trim());
            } catch (Exception e) {
                return err(502, "cannot fetch fileUrl: " + Objects.requireNonNullElse(e.getMessage(), e.toString()));
            }
        }
        BufferedImage img = decodeImage(image);
        if (img == null) return err(415, "cannot decode image");

        long hash = averageHash(img);
        Item best = null;
        int distance = 65;
        for (Item it : items) {
            int d = Long.bitCount(hash ^ it.hash());
            if ((collection == null || collection.equals(it.collectionId())) && d < distance) { best = it; distance = d; }
        }
        if (distance > MAX_DISTANCE) best = null;

        String scanId = newId();
        long time = System.currentTimeMillis() / 1000;
        Map<String, Object> entry = with(new LinkedHashMap<>(), "scanId", scanId, "itemId", best == null ? null : best.id(),
                "name", best == null ? null : best.name(), "time", time);
        synchronized (LOCK) {
            scanIds.add(scanId);
            history.computeIfAbsent(userId(h), k -> new ArrayList<>()).add(entry);
        }
        if (best == null) return err(404, "no match");
        return with(ok(), "scanId", scanId, "itemId", best.id(), "name", best.name(), "width", best.width(),
                "height", best.height(), "imageUrl", base + "/catalogue/" + best.file(), "url", best.url(),
                "html", best.html(), "ocr", best.ocr(), "score", 1 - distance / 64.0, "time", time,
                "collectionId", best.collectionId());
    }

    static BufferedImage decodeImage(byte[] bytes) { // JPEG, PNG, GIF, BMP; null when undecodable
        try { return ImageIO.read(new ByteArrayInputStream(bytes)); } catch (Exception e) { return null; }
    }

    static byte[] fetch(String url) throws Exception {
        URI uri = URI.create(url);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
            throw new IOException("only http(s) URLs are supported");
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode());
        return r.body();
    }

    static Map<String, Object> historyPage(Headers h, Map<String, String> q) {
        List<Map<String, Object>> all = history.getOrDefault(userId(h), List.of());
        int count = intParam(q.get("count"), 20), offset = intParam(q.get("offset"), 0);
        List<Object> page = new ArrayList<>(); // newest first
        for (int i = all.size() - 1 - offset; i >= 0 && page.size() < count; i--) page.add(all.get(i));
        return with(ok(), "total", all.size(), "result", page);
    }

    static int intParam(String v, int fallback) { // non-negative integers only
        return v != null && v.trim().matches("\\d{1,9}") ? Integer.parseInt(v.trim()) : fallback;
    }

    static Map<String, Object> report(Map<String, Object> b) {
        String scanId = str(b, "scanId");
        if (scanId == null || !scanIds.contains(scanId)) return err(404, "unknown scanId");
        String id = newId();
        reports.put(id, scanId);
        return reportStatus(id);
    }

    static Map<String, Object> reportStatus(String id) {
        return reports.containsKey(id) ? with(ok(), "reportId", id, "status", "received") : err(404, "unknown report");
    }

    // ---------------------------------------------------------------- multipart/form-data

    static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    static final Pattern DISPOSITION = Pattern.compile("(?im)^content-disposition:(.*)$");
    static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");

    /** Part contents by part name (first one wins); empty when the body is not multipart. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher bm = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (bm == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !bm.find()) return parts;
        String boundary = group(bm);
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int lineEnd = indexOf(body, "\r\n".getBytes(ISO_8859_1), start);
            int end = lineEnd < 0 ? -1 : indexOf(body, next, lineEnd + 2);
            if (end < 0) break;
            start = lineEnd + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            pos = end + 2;
            if (headerEnd < 0 || headerEnd > end) continue;
            Matcher d = DISPOSITION.matcher(new String(body, start, headerEnd - start, UTF_8)), n;
            if (d.find() && (n = NAME.matcher(d.group(1).trim())).find())
                parts.putIfAbsent(group(n), Arrays.copyOfRange(body, headerEnd + 4, end));
        }
        return parts;
    }

    static String group(Matcher m) { return m.group(1) != null ? m.group(1) : m.group(2); } // quoted or bare value

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- tiny JSON reader/writer

    /** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            if (j.skip() != text.length()) throw j.fail("trailing characters");
            return v;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("invalid JSON at " + i + ": " + what);
        }

        private int skip() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i;
        }

        private boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!eat(c)) throw fail("expected '" + c + "'"); }

        private Object value() {
            if (skip() >= s.length()) throw fail("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    if (skip() >= s.length() || s.charAt(i) != '"') throw fail("expected a key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (Object[] lit : new Object[][]{{"true", true}, {"false", false}, {"null", null}})
                if (s.startsWith((String) lit[0], i)) { i += ((String) lit[0]).length(); return lit[1]; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            try {
                if (t.matches("-?\\d{1,18}")) return Long.parseLong(t);
                return Double.parseDouble(t);
            } catch (NumberFormatException e) {
                throw fail(t.isEmpty() ? "unexpected character" : "bad number");
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = i < s.length() ? s.charAt(i++) : '?';
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e == 'u' && i + 4 <= s.length()) b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
                else throw fail("bad escape");
            }
        }

        static String write(Object v) { return write(new StringBuilder(), v).toString(); }

        private static StringBuilder write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof Double d) b.append(d.isNaN() || d.isInfinite() ? "null" : d.toString());
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    quote(b, String.valueOf(e.getKey()));
                    write(b.append(':'), e.getValue());
                    b.append(',');
                }
                b.setLength(b.length() - (m.isEmpty() ? 0 : 1));
                b.append('}');
            } else if (v instanceof Collection<?> c) {
                b.append('[');
                for (Object o : c) write(b, o).append(',');
                b.setLength(b.length() - (c.isEmpty() ? 0 : 1));
                b.append(']');
            } else quote(b, v.toString());
            return b;
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                int k = "\"\\\b\f\n\r\t".indexOf(c);
                if (k >= 0) b.append('\\').append("\"\\bfnrt".charAt(k));
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
