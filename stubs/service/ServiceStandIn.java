// A stand-in for the program's own web service (velnezo.apiBase), on this machine only: it listens on
// 127.0.0.1 and answers from service-data.json beside it. It grants nothing: no licence, trial or activation
// endpoint, no codes, and a laser check it holds is never approved.
//
//   java stubs/service/ServiceStandIn.java [--port 8765] [--data <file.json>] [--store <reports.jsonl>]
//
// Then start the program with -Dvelnezo.apiBase=http://127.0.0.1:8765
//   GET  /api/latest          {"windows":{"version","url","notes"}}, url = /download/<file> on this stand-in
//   GET  /download/<file>     placeholder installer bytes (not a program)
//   GET  /api/lasers          {"lasers":[..],"brands":[..]} as the data file holds them
//   POST /api/tester/report   {"ok":true,"id","key"[,"photoCode"]} or {"ok":false,"message"}
//   POST /api/tester/status   {"status":"waiting"|"needs_photo"[,"photoCode"]}; unknown id/key: 404 {"ok":false,"message"}
//   GET  /api/app-config      {"alternativeTo":{"on","url"}}
// Reports are kept in memory and, with --store, appended one JSON object a line and read back at the next start.
// Each request is logged on standard output.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceStandIn {
    static Map<String, Object> data;
    static Path store;
    static int port;
    static final Map<String, Map<String, Object>> reports = new HashMap<>();
    static final AtomicInteger nextId = new AtomicInteger(1);
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(ServiceStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .resolveSibling("service-data.json");
        port = 8765;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> dataFile = Path.of(args[i + 1]);
                case "--store" -> store = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        data = obj(new Json(Files.readString(dataFile)).value());
        if (store != null && Files.exists(store)) {
            for (String line : Files.readAllLines(store)) {
                if (line.isBlank()) continue;
                Map<String, Object> entry = obj(new Json(line).value());
                reports.put((String) entry.get("id"), entry);
                nextId.incrementAndGet();
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", ServiceStandIn::handle);
        server.start();
        System.out.println("Service stand-in on http://127.0.0.1:" + port + " (data " + dataFile + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            System.out.println(Instant.now() + " " + method + " " + path);
            Map<String, Object> latest = obj(data.get("latest"));
            String file = (String) latest.get("file");
            if (method.equals("GET") && path.equals("/api/latest")) {
                Map<String, Object> windows = new LinkedHashMap<>();
                windows.put("version", latest.get("version"));
                windows.put("url", "http://127.0.0.1:" + port + "/download/" + file);
                windows.put("notes", latest.get("notes"));
                reply(ex, 200, Map.of("windows", windows));
            } else if (method.equals("GET") && path.equals("/download/" + file)) {
                byte[] bytes = installer(latest);
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } else if (method.equals("GET") && path.equals("/api/lasers")) {
                reply(ex, 200, data.get("lasers"));
            } else if (method.equals("GET") && path.equals("/api/app-config")) {
                reply(ex, 200, data.get("appConfig"));
            } else if (method.equals("POST") && path.equals("/api/tester/report")) {
                report(ex);
            } else if (method.equals("POST") && path.equals("/api/tester/status")) {
                status(ex);
            } else {
                reply(ex, 404, Map.of("ok", false, "message", "Not found."));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, Map.of("ok", false, "message", "Something went wrong on our side. Please try again in a minute."));
        }
    }

    /** The placeholder "installer": plain text lines, enough of them for the download's progress to move. */
    static byte[] installer(Map<String, Object> latest) {
        String line = "VelneZo " + latest.get("version") + " installer placeholder from the service stand-in. Not a program.\n";
        return line.repeat(4000).getBytes(StandardCharsets.UTF_8);
    }

    /** What the form requires before it sends (LaserCheck.canSend): settings read, brand, model, a burned card. */
    static String missing(Map<String, Object> body) {
        Object settings = body.get("settings");
        Object laserValue = body.get("laser");
        Map<String, Object> laser = laserValue instanceof Map ? obj(laserValue) : Map.of();
        if (!(settings instanceof Map) || ((Map<?, ?>) settings).isEmpty()) return "Read your laser's settings first.";
        if (!(laser.get("brand") instanceof String b) || b.isEmpty()) return "Choose your laser's brand.";
        if (!(laser.get("model") instanceof String m) || m.isBlank()) return "Enter your laser's model.";
        if (!Boolean.TRUE.equals(body.get("burnedCard"))) return "Burn the test card first.";
        return null;
    }

    static void report(HttpExchange ex) throws IOException {
        Object parsed = readBody(ex);
        if (!(parsed instanceof Map)) {
            reply(ex, 400, Map.of("ok", false, "message", "That report couldn't be read. Please try again."));
            return;
        }
        Map<String, Object> body = obj(parsed);
        String problem = missing(body);
        if (problem != null) {
            reply(ex, 400, Map.of("ok", false, "message", problem));
            return;
        }
        boolean photo = body.get("photo") instanceof String p && p.startsWith("data:image/");
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", "r" + nextId.getAndIncrement());
        entry.put("key", hex(16));
        entry.put("status", photo ? "waiting" : "needs_photo");
        entry.put("photoCode", photo ? null : hex(3).toUpperCase());
        entry.put("received", Instant.now().toString());
        entry.put("report", body);
        synchronized (reports) {
            reports.put((String) entry.get("id"), entry);
            if (store != null) {
                Files.writeString(store, write(entry) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("id", entry.get("id"));
        answer.put("key", entry.get("key"));
        if (!photo) answer.put("photoCode", entry.get("photoCode"));
        reply(ex, 200, answer);
    }

    /** The held status; this stand-in never approves or declines, so it never hands out a code. */
    static void status(HttpExchange ex) throws IOException {
        Object parsed = readBody(ex);
        Map<String, Object> body = parsed instanceof Map ? obj(parsed) : Map.of();
        Map<String, Object> entry;
        synchronized (reports) {
            entry = reports.get(String.valueOf(body.get("id")));
        }
        if (entry == null || !entry.get("key").equals(body.get("key"))) {
            reply(ex, 404, Map.of("ok", false, "message", "No report with that id and key."));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", entry.get("status"));
        if (entry.get("photoCode") != null) answer.put("photoCode", entry.get("photoCode"));
        reply(ex, 200, answer);
    }

    /** The request body as JSON, or null when it is not JSON. */
    static Object readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new Json(text).value();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static void reply(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    // ---- minimal JSON: objects, arrays, strings, numbers, true/false/null ----

    static String write(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
        if (v instanceof Map<?, ?> m) {
            List<String> parts = new ArrayList<>();
            m.forEach((k, x) -> parts.add(write(k) + ":" + write(x)));
            return "{" + String.join(",", parts) + "}";
        }
        if (v instanceof List<?> l) {
            List<String> parts = new ArrayList<>();
            l.forEach(x -> parts.add(write(x)));
            return "[" + String.join(",", parts) + "]";
        }
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return String.valueOf(v);
    }

    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            Object v = next();
            skip();
            if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
            return v;
        }

        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        void expect(char c) {
            skip();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        Object next() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String k = string();
                    expect(':');
                    m.put(k, next());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected } at " + (i - 1));
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(next());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ] at " + (i - 1));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("expected string at " + i);
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }
    }
}
