// A stand-in for a GRBL 1.1 laser controller (a 400 x 400 mm diode laser); not the real device. It drives no
// hardware: it listens on 127.0.0.1 only, simulates motion in time and answers as GRBL 1.1h does, with an
// "SD card" for network burns as the laser's web server offers it.
//
//   java stubs/laser/GrblStandIn.java [--port 2323] [--http-port <port+1>] [--log <file>] [--speedup 1]
//                                     [--set N=value]... [--offsets] [--alarm-after N]
//
// GRBL on TCP 127.0.0.1:<port>, one client at a time (a new connection replaces the old). Lines end in \n;
// real-time bytes ? ! ~ 0x18 are picked out of the stream at once. Other bytes go through
// a 128-byte receive buffer (bytes beyond it are dropped, as on a serial GRBL) into a 15-block planner; "ok"
// comes when a line is taken into the planner, so character-counting streaming works.
// SD card on http://127.0.0.1:<http-port>: POST /upload?path=/ (multipart form, the file in one part) stores the
// file; "$SD/Run=/job.nc" then runs it, with |SD:<percent>,/sd/job.nc in the status until the job ends.
//   --port N         GRBL port (default 2323; 0 picks a free one, printed at start as is the SD port)
//   --http-port N    SD upload port (default port+1); the program reaches it with -Dvelnezo.uploadPort=N
//   --log FILE       append every line received (G-code lines and uploaded file lines, not real-time bytes)
//   --speedup F      motion and SD jobs run F times faster than real time (default 1); homing takes 1 s
//   --set N=V        start value of setting $N (repeatable), e.g. --set 32=0 for the laser-mode warning
//   --offsets        start with non-zero G54 and G92 work offsets
//   --alarm-after N  raise ALARM:1 (hard limit) once, when the Nth motion line starts to move; $H unlocks
// It speaks what the program sends: $I $$ $# $H $J= $N=V $SD/Run=, and G0 G1 G21 G90 G10 L2 P1 G92.1 M0 M3 M4 M5
// M8 M9 with X Y Z S F (G54 only, millimetres, no arcs); anything else gets error:20 (or error:3 for $ commands).
// The program reaches it with -Dvelnezo.fakeLaser=127.0.0.1:2323 -Dvelnezo.uploadPort=2324 (and -Dvelnezo.hotspot=127.0.0.1).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GRBL 1.1h traffic from static state that the client, protocol, motion and SD-job threads
 * all lock on, but moves differ from GRBL. Each block runs at one constant speed from its start,
 * and the $120 to $122 accelerations are never read. A feed hold stops the head on the next tick
 * and reports Hold:0 at once, with no deceleration through Hold:1.
 */
public class GrblStandIn {
    static final int RX_SIZE = 127, PLANNER_BLOCKS = 15;
    static final String BANNER = "Grbl 1.1h ['$' for help]";
    static final Set<Integer> INT_SETTINGS = Set.of(0, 1, 2, 3, 4, 5, 6, 10, 13, 20, 21, 22, 23, 26, 30, 31, 32);
    static final Pattern SETTING = Pattern.compile("\\$(\\d+)=(.*)");

    static double speedup = 1;
    static int alarmAfter;
    static PrintStream log;

    // The machine. Everything below is guarded by the class lock (static synchronized methods).
    static final TreeMap<Integer, String> settings = new TreeMap<>();
    /**
     * Starts Idle although $22 defaults to 1; GRBL with homing enabled boots into Alarm and needs
     * $H or $X first.
     */
    static String state = "Idle";
    static final double[] pos = new double[3];    // where the head is now (machine coordinates)
    static final double[] gcPos = new double[3];  // where the last planned line ends
    static final double[] g54 = new double[3], g92 = new double[3];
    static int motion, spindle = 5;
    static boolean absolute = true;
    static double feed, sValue;
    record Block(double[] from, double[] to, double secs, double feed, double s, boolean jog, boolean alarm) {}
    static final ArrayDeque<Block> planner = new ArrayDeque<>();
    static double blockTime;                      // seconds of the head block already moved
    static final ArrayDeque<Byte> rx = new ArrayDeque<>();
    static int rxEpoch, gen;                      // rxEpoch drops a half-received line; gen aborts the line in hand
    static int motionLines, statusCount;
    static boolean overflowWarned;
    static final Map<String, List<String>> sdFiles = new HashMap<>();
    static class Sd { final String name; final List<String> lines; long total, done;
        Sd(String name, List<String> lines) { this.name = name; this.lines = lines; lines.forEach(l -> total += l.length() + 1); } }
    static Sd sd;

    // The client. Replies go to the client that sent the line, and are dropped if it has gone.
    static final Object OUT = new Object();
    static Socket client;
    static OutputStream out;
    static volatile int clientId;

    public static void main(String[] args) throws Exception {
        double[][] defaults = {{0, 10}, {1, 25}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {10, 1}, {11, 0.010},
            {12, 0.002}, {13, 0}, {20, 0}, {21, 0}, {22, 1}, {23, 3}, {24, 100}, {25, 3000}, {26, 250}, {27, 2},
            {30, 1000}, {31, 0}, {32, 1}, {100, 80}, {101, 80}, {102, 800}, {110, 6000}, {111, 6000}, {112, 600},
            {120, 1000}, {121, 1000}, {122, 100}, {130, 400}, {131, 400}, {132, 50}};
        for (double[] d : defaults) putSetting((int) d[0], d[1]);
        int port = 2323, httpPort = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--http-port" -> httpPort = Integer.parseInt(args[++i]);
                case "--log" -> log = new PrintStream(new FileOutputStream(args[++i], true), true, StandardCharsets.UTF_8);
                case "--speedup" -> speedup = Double.parseDouble(args[++i]);
                case "--set" -> { String[] kv = args[++i].split("=", 2); putSetting(Integer.parseInt(kv[0]), Double.parseDouble(kv[1])); }
                case "--offsets" -> { g54[0] = 12.5; g54[1] = 7.0; g92[0] = -2.5; g92[1] = 1.0; }
                case "--alarm-after" -> alarmAfter = Integer.parseInt(args[++i]);
                default -> { System.err.println("unknown option " + args[i] + " (see the top of GrblStandIn.java)"); System.exit(2); }
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(port, 50, loopback)) {
            if (httpPort < 0) httpPort = port == 0 ? 0 : port + 1;
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            http.createContext("/upload", GrblStandIn::upload);
            http.start();
            start("protocol", GrblStandIn::protocolLoop);
            start("motion", GrblStandIn::motionLoop);
            System.out.println("GRBL laser stand-in (not a real laser) on 127.0.0.1:" + server.getLocalPort()
                + ", SD upload on http://127.0.0.1:" + http.getAddress().getPort() + "/upload");
            while (true) {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                int id;
                synchronized (OUT) {
                    if (client != null) client.close();
                    client = s;
                    out = s.getOutputStream();
                    id = ++clientId;
                }
                newConnection();
                System.err.println("client " + id + " connected");
                start("client-" + id, () -> serve(s, id));
            }
        }
    }

    interface Body { void run() throws Exception; }

    static void start(String name, Body body) {
        new Thread(() -> { try { body.run(); } catch (Exception e) { e.printStackTrace(); } }, name).start();
    }

    static void send(String text, int id) {
        synchronized (OUT) {
            if (id != clientId || out == null) return;
            try { out.write((text + "\n").getBytes(StandardCharsets.UTF_8)); out.flush(); } catch (IOException ignored) { }
        }
    }

    static void logLine(String line) {
        if (log != null) log.println(line);
    }

    static void await(long ms) throws InterruptedException { GrblStandIn.class.wait(Math.max(1, ms)); }

    static void wake() { GrblStandIn.class.notifyAll(); }

    // ── Receiving: real-time bytes at once, the rest into the receive buffer ──

    static void serve(Socket s, int id) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            for (int c; (c = in.read()) >= 0; ) {
                switch (c) {
                    case '?' -> send(status(), id);
                    case '!' -> feedHold();
                    case '~' -> cycleStart();
                    case 0x18 -> send(softReset(), id);
                    // GRBL 1.1 acts at once on 0x85 (jog cancel) and on the override bytes from
                    // 0x90 upward; here none of them has any effect.
                    default -> { if (c < 0x80) receive((byte) c); } // extended bytes are thrown away
                }
            }
        } catch (IOException ignored) {
        }
        System.err.println("client " + id + " gone");
    }

    static synchronized void newConnection() { rx.clear(); rxEpoch++; }

    static synchronized void receive(byte b) {
        if (rx.size() >= RX_SIZE) {
            if (!overflowWarned) System.err.println("receive buffer full: bytes dropped (the sender did not count characters)");
            overflowWarned = true;
            return;
        }
        rx.add(b);
        wake();
    }

    static void protocolLoop() throws InterruptedException {
        StringBuilder line = new StringBuilder();
        int epoch = 0;
        while (true) {
            int c, id, g;
            synchronized (GrblStandIn.class) {
                while (rx.isEmpty()) await(1000);
                if (epoch != rxEpoch) { line.setLength(0); epoch = rxEpoch; }
                c = rx.poll();
                id = clientId;
                g = gen;
            }
            if (c != '\n' && c != '\r') { line.append((char) c); continue; }
            String text = line.toString();
            line.setLength(0);
            logLine(text);
            String reply = execute(text, g, false);
            if (reply != null) send(reply, id);
        }
    }

    // ── Real-time commands ──

    static synchronized String status() {
        double[] wco = {g54[0] + g92[0], g54[1] + g92[1], g54[2] + g92[2]};
        Block b = (state.equals("Run") || state.equals("Jog")) ? planner.peek() : null;
        double s = b != null ? b.s : spindle != 5 ? sValue : 0;
        // MPos is always sent, since $10 is stored but never read, whereas GRBL sends WPos when
        // $10 is 0. No Ov: field is ever sent, and WCO comes every tenth report in any state,
        // where GRBL's default counts are 10 when idle and 30 when busy.
        StringBuilder r = new StringBuilder("<").append(state).append("|MPos:").append(xyz(pos));
        r.append(String.format(Locale.ROOT, "|FS:%.0f,%.0f", b != null ? b.feed : 0.0, s));
        if (statusCount++ % 10 == 0) r.append("|WCO:").append(xyz(wco));
        if (sd != null) r.append(String.format(Locale.ROOT, "|SD:%.2f,%s", 100.0 * sd.done / Math.max(1, sd.total), sd.name));
        return r.append(">").toString();
    }

    static synchronized void feedHold() {
        if (state.equals("Run") || state.equals("Idle")) state = "Hold:0";
    }

    static synchronized void cycleStart() {
        if (!state.startsWith("Hold")) return;
        state = planner.isEmpty() ? "Idle" : "Run";
        wake();
    }

    /** 0x18: stop everything; a reset while moving leaves the machine in Alarm, needing a home. */
    static synchronized String softReset() {
        String text = "";
        if (state.equals("Run") || state.equals("Jog") || state.equals("Home")) {
            text = "ALARM:" + (state.equals("Home") ? 6 : 3) + "\n";
            state = "Alarm";
        }
        abort();
        if (!state.equals("Alarm")) state = "Idle";
        return text + BANNER + (state.equals("Alarm") ? "\n[MSG:'$H'|'$X' to unlock]" : "");
    }

    /** Flush the planner and the receive buffer, drop the line in hand and any SD job, reset the modal state. */
    static void abort() {
        stopMotion();
        rx.clear();
        rxEpoch++;
        gen++;
        sd = null;
        motion = 0; spindle = 5; absolute = true; feed = 0; sValue = 0;
        wake();
    }

    static void stopMotion() {
        planner.clear();
        blockTime = 0;
        System.arraycopy(pos, 0, gcPos, 0, 3);
        wake();
    }

    // ── Motion in simulated time ──

    static void motionLoop() throws InterruptedException {
        long last = System.nanoTime();
        while (true) {
            Thread.sleep(5);
            long now = System.nanoTime();
            String msg = advance((now - last) / 1e9 * speedup);
            last = now;
            if (msg != null) send(msg, clientId);
        }
    }

    static synchronized String advance(double dt) {
        if (!(state.equals("Idle") || state.equals("Run") || state.equals("Jog"))) return null;
        while (!planner.isEmpty()) {
            Block b = planner.peek();
            if (b.alarm) { // --alarm-after: a hard limit as this line starts to move
                state = "Alarm";
                abort();
                return "ALARM:1";
            }
            if (state.equals("Idle")) state = b.jog ? "Jog" : "Run";
            if (blockTime + dt < b.secs) {
                blockTime += dt;
                for (int a = 0; a < 3; a++) pos[a] = b.from[a] + (b.to[a] - b.from[a]) * blockTime / b.secs;
                return null;
            }
            dt -= b.secs - blockTime;
            blockTime = 0;
            System.arraycopy(b.to, 0, pos, 0, 3);
            planner.poll();
            wake();
        }
        if (!state.equals("Idle")) { state = "Idle"; wake(); }
        return null;
    }

    /** Wait until every planned move is done (GRBL's buffer synchronize); false if a reset came. */
    static boolean sync(int g) throws InterruptedException {
        while (!planner.isEmpty() && gen == g) await(50);
        return gen == g;
    }

    // ── Lines ──

    /** The reply to one line, or null when a reset or alarm dropped it. */
    static synchronized String execute(String raw, int g, boolean fromSd) throws InterruptedException {
        StringBuilder sb = new StringBuilder();
        for (char c : raw.toCharArray()) { // GRBL drops spaces, control characters and ; comments
            if (c == ';') break;
            if (c > ' ') sb.append(c);
        }
        String s = sb.toString(), u = s.toUpperCase(Locale.ROOT);
        if (gen != g) return null;
        if (s.isEmpty()) return "ok";
        if (s.charAt(0) == '$') return system(s, u, g);
        if (sd != null && !fromSd) return "error:8";
        if (state.equals("Alarm") || state.equals("Jog")) return "error:9";
        return gcode(u, g, false);
    }

    static String system(String s, String u, int g) throws InterruptedException {
        boolean idle = state.equals("Idle") && sd == null, alarm = state.equals("Alarm"); // an SD job counts as busy
        if (u.startsWith("$J=")) return idle || state.equals("Jog") ? gcode(u.substring(3), g, true) : "error:8";
        if (u.equals("$$")) {
            if (state.equals("Run") || state.startsWith("Hold")) return "error:8";
            StringBuilder r = new StringBuilder();
            settings.forEach((n, v) -> r.append('$').append(n).append('=').append(v).append('\n'));
            return r + "ok";
        }
        if (!idle && !alarm) return "error:8";
        switch (u) {
            case "$#":
                // GRBL 1.1 also lists G55 to G59, G28, G30, TLO and PRB; only G54 and G92 are
                // printed here.
                return "[G54:" + xyz(g54) + "]\n[G92:" + xyz(g92) + "]\nok";
            case "$I":
                return "[VER:1.1h.20190825:]\n[OPT:V,15,128]\nok";
            case "$H": {
                if (setting(22) == 0) return "error:5";
                state = "Home";
                // No limit switches are sought and the head stays put: after one second of
                // wall-clock time, not scaled by --speedup, X and Y become 0 and Z is left as it
                // was.
                for (long end = System.currentTimeMillis() + 1000, now; (now = System.currentTimeMillis()) < end; ) {
                    if (gen != g) return null;
                    await(end - now);
                }
                if (gen != g) return null;
                pos[0] = 0; pos[1] = 0;
                System.arraycopy(pos, 0, gcPos, 0, 3);
                state = "Idle";
                return "ok";
            }
        }
        if (u.startsWith("$SD/RUN=")) {
            if (!idle) return "error:8";
            String path = s.substring(8).startsWith("/") ? s.substring(8) : "/" + s.substring(8);
            List<String> lines = sdFiles.get(path);
            if (lines == null) return "error:65"; // file not found, as the ESP32 GRBL answers
            Sd job = sd = new Sd("/sd" + path, lines);
            start("sd-job", () -> runSd(job, g));
            return "ok";
        }
        Matcher m = SETTING.matcher(u);
        // $G, $C, $N and $X end here in error:3, while GRBL answers them, so in this stub only $H
        // leaves Alarm; a soft reset keeps the Alarm state.
        if (!m.matches()) return "error:3";
        int n = Integer.parseInt(m.group(1));
        double v;
        try { v = Double.parseDouble(m.group(2)); } catch (NumberFormatException e) { return "error:2"; }
        if (!settings.containsKey(n)) return "error:3";
        if (v < 0) return "error:4";
        putSetting(n, v);
        return "ok";
    }

    static String gcode(String u, int g, boolean jog) throws InterruptedException {
        Map<Character, Double> w = new HashMap<>();
        List<Integer> gs = new ArrayList<>(), ms = new ArrayList<>();
        for (int i = 0; i < u.length(); ) {
            char c = u.charAt(i++);
            // A parenthesis comment, which GRBL strips before parsing, fails this test here with
            // error:1.
            if (c < 'A' || c > 'Z') return "error:1";
            int st = i;
            while (i < u.length() && "0123456789.+-".indexOf(u.charAt(i)) >= 0) i++;
            double v;
            try { v = Double.parseDouble(u.substring(st, i)); } catch (NumberFormatException e) { return "error:2"; }
            if (c == 'G') gs.add((int) Math.round(v * 10));
            else if (c == 'M') ms.add((int) Math.round(v * 10));
            else if ("FLPSXYZ".indexOf(c) < 0) return "error:20";
            else if (w.put(c, v) != null) return "error:25";
        }
        if (jog && (!ms.isEmpty() || !gs.stream().allMatch(List.of(210, 900, 910)::contains)
            || !w.keySet().stream().allMatch(c -> "XYZF".indexOf(c) >= 0))) return "error:16";
        if (jog && !w.containsKey('F')) return "error:22";

        boolean abs = absolute, setOffset = false, clearG92 = false;
        int mot = jog ? 1 : motion, spin = spindle;
        boolean hold = false;
        for (int code : gs) {
            switch (code) {
                case 0, 10 -> mot = code / 10;
                case 210 -> { } // millimetres: the only unit here
                case 900 -> abs = true;
                case 910 -> abs = false;
                case 100 -> setOffset = true;
                case 921 -> clearG92 = true;
                // An explicit G54, G20, G2, G3, G4 or plain G92, all accepted by GRBL, also gets
                // error:20.
                default -> { return "error:20"; }
            }
        }
        for (int code : ms) {
            switch (code) {
                case 0 -> hold = true;
                case 30, 40, 50 -> spin = code / 10;
                case 80, 90 -> { } // air assist on / off: nothing to simulate
                // M2 and M30, GRBL's program ends, get error:20 here.
                default -> { return "error:20"; }
            }
        }
        double f = w.containsKey('F') ? w.get('F') : jog ? 0 : feed;
        if (f < 0 || w.getOrDefault('S', 0.0) < 0) return "error:4";
        boolean axes = w.containsKey('X') || w.containsKey('Y') || w.containsKey('Z');
        if (setOffset && (w.getOrDefault('L', 0.0) != 2 || w.getOrDefault('P', 0.0) != 1)) return "error:20"; // G10 L2 P1 only
        boolean moves = axes && !setOffset;
        if (moves && mot > 0 && f <= 0) return "error:22";

        if (!jog) {
            feed = f;
            if (w.containsKey('S')) sValue = w.get('S');
            if (spin != spindle) { if (!sync(g)) return null; spindle = spin; }
            absolute = abs; motion = mot;
        }
        if (setOffset) { // G10 L2 P1: set G54
            for (int a = 0; a < 3; a++) { Double v = w.get("XYZ".charAt(a)); if (v != null) g54[a] = v; }
        } else if (clearG92) {
            Arrays.fill(g92, 0);
        }
        if (moves && !plan(target(w, abs), jog ? 1 : mot, f, g, jog)) return null;
        if (hold) { // M0: pause until ~
            if (!sync(g)) return null;
            state = "Hold:0";
            while (state.startsWith("Hold")) {
                if (gen != g) return null;
                await(1000);
            }
        }
        return "ok";
    }

    static double[] target(Map<Character, Double> w, boolean abs) {
        double[] t = gcPos.clone();
        for (int a = 0; a < 3; a++) {
            Double v = w.get("XYZ".charAt(a));
            if (v != null) t[a] = abs ? v + g54[a] + g92[a] : gcPos[a] + v;
        }
        return t;
    }

    /** Queue one move, waiting for room in the planner; false if a reset came meanwhile. */
    static boolean plan(double[] to, int mot, double f, int g, boolean jog) throws InterruptedException {
        while (planner.size() >= PLANNER_BLOCKS && gen == g) await(50);
        if (gen != g) return false;
        double[] from = gcPos.clone();
        double length = Math.sqrt(Math.pow(to[0] - from[0], 2) + Math.pow(to[1] - from[1], 2) + Math.pow(to[2] - from[2], 2));
        double maxRate = Double.MAX_VALUE;
        // The cap is the smallest of $110 to $112 over the moving axes, whatever the direction.
        // X10 Y10 as G0 at the defaults runs at 6000 mm/min over 14.142 mm and takes 0.141 s. GRBL
        // instead divides each axis limit by that axis's share of the direction and allows about
        // 8485 mm/min.
        for (int a = 0; a < 3; a++) if (to[a] != from[a]) maxRate = Math.min(maxRate, setting(110 + a));
        double rate = mot == 0 ? maxRate : Math.min(f, maxRate);
        double s = jog || spindle == 5 || (mot == 0 && setting(32) == 1) ? 0 : sValue;
        boolean alarm = !jog && ++motionLines == alarmAfter;
        planner.add(new Block(from, to, length == 0 ? 0 : length / rate * 60, rate, s, jog, alarm));
        System.arraycopy(to, 0, gcPos, 0, 3);
        if (state.equals("Idle")) state = jog ? "Jog" : "Run";
        return true;
    }

    // ── The SD card ──

    static void upload(HttpExchange ex) throws IOException {
        try (ex) {
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int b = type.indexOf("boundary=");
            String boundary = b < 0 ? null : "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            int start = boundary == null ? -1 : text.indexOf(boundary);
            int head = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
            int end = head < 0 ? -1 : text.indexOf("\r\n" + boundary, head);
            if (!ex.getRequestMethod().equals("POST") || end < 0) {
                reply(ex, 400, "{\"status\":\"expected a multipart/form-data POST with one file\"}");
                return;
            }
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, head));
            String name = m.find() ? m.group(1) : "job.nc";
            String query = String.valueOf(ex.getRequestURI().getQuery()), dir = "/";
            for (String q : query.split("&")) if (q.startsWith("path=")) dir = q.substring(5);
            if (!dir.endsWith("/")) dir += "/";
            String content = text.substring(head + 4, end);
            List<String> lines = List.of(content.split("\n"));
            synchronized (GrblStandIn.class) { sdFiles.put(dir + name, lines); }
            lines.forEach(GrblStandIn::logLine);
            System.err.println("stored " + dir + name + " (" + lines.size() + " lines) on the SD card");
            reply(ex, 200, "{\"files\":[{\"name\":\"" + name + "\",\"size\":\"" + content.length() + "\"}],\"path\":\""
                + dir + "\",\"status\":\"Ok\"}");
        }
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Runs a stored file line by line through the planner; answers go nowhere, errors end the job. */
    static void runSd(Sd job, int g) throws InterruptedException {
        for (String line : job.lines) {
            String r = execute(line, g, true);
            if (r == null) return; // reset or alarm
            synchronized (GrblStandIn.class) { job.done += line.length() + 1; }
            if (r.startsWith("error")) {
                synchronized (GrblStandIn.class) { if (sd == job) sd = null; }
                send("[MSG:SD job stopped: " + r + " on line " + line + "]", clientId);
                return;
            }
        }
        synchronized (GrblStandIn.class) {
            while ((!planner.isEmpty() || state.startsWith("Hold")) && gen == g) await(50);
            if (sd == job) sd = null;
        }
    }

    // ── Settings and numbers ──

    static void putSetting(int n, double v) {
        settings.put(n, INT_SETTINGS.contains(n) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.3f", v));
    }

    static double setting(int n) { return Double.parseDouble(settings.getOrDefault(n, "0")); }

    static String xyz(double[] v) { return String.format(Locale.ROOT, "%.3f,%.3f,%.3f", v[0], v[1], v[2]); }

}
