package com.example.createtickcontroller.web;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.compat.SableCompat;
import com.example.createtickcontroller.compat.ShipStatsCompat;
import com.example.createtickcontroller.compat.TessellateRegionsCompat;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.profiler.WorldSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

/**
 * Optional built-in HTTP dashboard.
 *
 * <ul>
 *   <li>{@link PublicLogisticsApi} - additional logistics view registered on the same server</li>
 * </ul>
 * Uses the JDK's built-in {@code com.sun.net.httpserver} so no extra dependencies
 * are bundled. Loopback requests without proxy headers get admin access; remote
 * requests need a key (the static token or an issued session key).
 */
public class AdminWebServer {

    /**
     * A single Gson instance is shared by all handler threads, which Gson supports.
     */
    private static final Gson GSON = new Gson();
    private static HttpServer httpServer;
    private static ExecutorService executor;

    /** Server reference for executing world-state changes on the server thread. */
    private static MinecraftServer minecraftServer;

    /**
     * Guarded by the lock in loadIndexHtml.
     */
    private static byte[] indexHtml;      // lazy-loaded once

    /** Caps the read of a {@code /api/set} body (far above any real action). */
    static final int MAX_SET_BODY = 16_384;

    static {
        // Bound request/response times of the built-in HTTP server. Only set
        // defaults the operator hasn't.
        if (System.getProperty("sun.net.httpserver.maxReqTime") == null) {
            // These are set in the static initializer so they are in place before start() creates
            // the first HttpServer.
            System.setProperty("sun.net.httpserver.maxReqTime", "10");   // s reading a request
        }
        if (System.getProperty("sun.net.httpserver.maxRspTime") == null) {
            System.setProperty("sun.net.httpserver.maxRspTime", "30");   // s sending a response
        }
    }

    public static synchronized boolean start(MinecraftServer server) {
        // Repeated calls are no-ops while a server is running.
        if (httpServer != null) {
            return true;
        }
        minecraftServer = server;
        try {
            // A backlog of 0 lets the system choose its default connection queue length.
            httpServer = HttpServer.create(new InetSocketAddress(
                    TickControllerConfig.webBindAddress, TickControllerConfig.webPort), 0);
            // Small bounded pool with daemon threads so a stuck request can't
            // keep the JVM alive and an idle server holds no threads.
            executor = new ThreadPoolExecutor(
                    2, 16, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                    r -> {
                        Thread t = new Thread(r, "CreateTickController-Web");
                        t.setDaemon(true);
                        return t;
                    });
            httpServer.setExecutor(executor);
            // "/" is the fallback context for every path no longer context claims. handleIndex
            // therefore rejects anything other than the exact root with 404.
            httpServer.createContext("/", AdminWebServer::handleIndex);
            httpServer.createContext("/api/status", ex -> handleApi(ex, AdminWebServer::apiStatus));
            httpServer.createContext("/api/types", ex -> handleApi(ex, AdminWebServer::apiTypes));
            httpServer.createContext("/api/heatmap", ex -> handleApi(ex, AdminWebServer::apiHeatmap));
            httpServer.createContext("/api/world", ex -> handleApi(ex, AdminWebServer::apiWorld));
            httpServer.createContext("/api/chunk", ex -> handleApi(ex, AdminWebServer::apiChunk));
            httpServer.createContext("/api/typedetail", ex -> handleApi(ex, AdminWebServer::apiTypeDetail));
            httpServer.createContext("/api/area", ex -> handleApi(ex, AdminWebServer::apiArea));
            httpServer.createContext("/report", AdminWebServer::handleReport);
            httpServer.createContext("/api/regions", ex -> handleApi(ex, q -> TessellateRegionsCompat.toJson()));
            httpServer.createContext("/api/shipstats", ex -> handleApi(ex, q -> ShipStatsCompat.toJson()));
            // Admin-only mutation endpoint. Access is enforced inside (403 unless
            // the key in the JSON body resolves to admin access).
            httpServer.createContext("/api/set", AdminWebServer::handleSet);
            // Public logistics view routes.
            PublicLogisticsApi.register(httpServer);
            // The server starts only after every context is registered, so no request sees a
            // partial route table.
            httpServer.start();
            CreateTickController.LOGGER.info("Admin web dashboard listening on http://{}:{}",
                    TickControllerConfig.webBindAddress, TickControllerConfig.webPort);
            return true;
        } catch (IOException e) {
            CreateTickController.LOGGER.error("Failed to start admin web dashboard: {}", e.getMessage());
            // Clearing both fields on failure leaves isRunning() false and lets a later start()
            // try again.
            httpServer = null;
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
            return false;
        }
    }

    public static synchronized void stop() {
        if (httpServer != null) {
            // A delay of 0 does not wait for exchanges still in flight.
            httpServer.stop(0);
            httpServer = null;
            CreateTickController.LOGGER.info("Admin web dashboard stopped");
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        minecraftServer = null;
        // Clearing sessions on stop means keys issued before a restart no longer resolve.
        WebSessions.clear();
        PublicLogisticsApi.shutdown();
    }

    public static boolean isRunning() {
        return httpServer != null;
    }

    /** Bind URL for server-local use (e.g. opening a browser on the host). */
    public static String getUrl() {
        return "http://" + TickControllerConfig.webBindAddress + ":" + TickControllerConfig.webPort;
    }

    /**
     * The URL a remote player should be handed. If {@code web.publicUrl} is
     * set it is used with trailing slashes removed. Otherwise the bind address
     * is used, falling back to the server's local IP (or {@code localhost})
     * when the bind address is blank or {@code 0.0.0.0}.
     */
    public static String getPublicBaseUrl(MinecraftServer server) {
        String cfg = TickControllerConfig.webPublicUrl;
        if (cfg != null && !cfg.isBlank()) {
            return cfg.replaceAll("/+$", "");   // trim any trailing slash
        }
        String host = TickControllerConfig.webBindAddress;
        if (host == null || host.isBlank() || "0.0.0.0".equals(host)) {
            String localIp = server != null ? server.getLocalIp() : "";
            // If the server reports no local IP, localhost is used.
            host = (localIp != null && !localIp.isBlank()) ? localIp : "localhost";
        }
        return "http://" + host + ":" + TickControllerConfig.webPort;
    }

    /**
     * Resolve a request to an access level. A loopback request with no proxy
     * header and no foreign Origin is the server machine itself - always ADMIN,
     * no key needed.
     * Otherwise the request needs a valid key: the static token (admin) or an
     * issued session key (admin or viewer). Returns null when denied.
     */
    private static WebSessions.Access resolveAccess(HttpExchange exchange, String key) {
        try {
            // Any failure while reading the remote address lands in the catch below and falls
            // through to the key check. It never grants access by itself.
            if (exchange.getRemoteAddress().getAddress().isLoopbackAddress()
                    && !proxied(exchange) && !crossOrigin(exchange)) {
                return WebSessions.Access.ADMIN;
            }
        } catch (Exception ignored) {
            // fall through to token check
        }
        if (key == null || key.isEmpty()) {
            return null;
        }
        String staticToken = TickControllerConfig.webToken;
        // An empty configured token disables this path, so a static-token match always needs a
        // non-empty token.
        if (!staticToken.isEmpty() && staticToken.equals(key)) {
            return WebSessions.Access.ADMIN;          // static token = full control
        }
        return WebSessions.resolve(key);               // issued session key
    }

    /**
     * A reverse proxy on the same host connects from 127.0.0.1 but marks the
     * request with a forwarding header. Those are NOT the server machine's own
     * terminal, so they must not get implicit admin - the loopback shortcut in
     * {@link #resolveAccess} would otherwise grant it to anyone behind the proxy.
     *
     * {@code logisticsViewTrustProxy=true} treats every request as proxied, so
     * no request gets the loopback shortcut.
     */
    static boolean proxied(HttpExchange exchange) {
        // With trust-proxy set, even a direct loopback request loses the shortcut and needs a key.
        if (TickControllerConfig.logisticsViewTrustProxy) {
            return true;
        }
        Headers h = exchange.getRequestHeaders();
        // Headers keys are case-insensitive, so "x-forwarded-for" also matches.
        return h.containsKey("X-Forwarded-For")
                || h.containsKey("Forwarded")
                || h.containsKey("X-Real-IP")
                || h.containsKey("X-Forwarded-Host");
    }

    /** True when a browser sent an Origin that is not this server's own origin. */
    private static boolean crossOrigin(HttpExchange exchange) {
        Headers h = exchange.getRequestHeaders();
        String origin = h.getFirst("Origin");
        return origin != null && !origin.equalsIgnoreCase("http://" + h.getFirst("Host"));
    }

    // -------------------------------------------------------------------------
    // Dispatch + helpers
    // -------------------------------------------------------------------------

    /**
     * Read at most {@code max} bytes of a request body. Rejects up front via
     * {@code Content-Length}, then still caps the actual read so a lying or
     * chunked client can't stream an unbounded body. Returns {@code null} when
     * the body is too large or the length header is malformed.
     */
    private static byte[] readBounded(HttpExchange exchange, int max) throws IOException {
        String cl = exchange.getRequestHeaders().getFirst("Content-Length");
        if (cl != null) {
            try {
                // The header value is trimmed before parsing. A value above max, or one that is
                // not a number, is refused before any byte is read. A negative value passes this
                // check, but the capped read below still bounds it.
                if (Long.parseLong(cl.trim()) > max) {
                    return null;
                }
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        byte[] b = exchange.getRequestBody().readNBytes(max + 1);   // one extra byte detects overflow
        return b.length > max ? null : b;
    }

    /**
     * Handlers receive the parsed query plus the injected "__access" entry, and Gson serializes
     * whatever they return.
     */
    private interface JsonSupplier {
        Object get(Map<String, String> query);
    }

    private static void handleApi(HttpExchange exchange, JsonSupplier supplier) throws IOException {
        try {
            // Read endpoints accept only GET, and the key comes from the query string.
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            Map<String, String> query = parseQuery(exchange);
            WebSessions.Access access = resolveAccess(exchange, query.get("key"));
            if (access == null) {
                sendText(exchange, 403, "access denied or expired - use /lagmap in game to get a fresh link");
                return;
            }
            // This is written after the query is parsed, so a client-sent "__access" parameter is
            // always replaced by the level resolved here.
            query.put("__access", access == WebSessions.Access.ADMIN ? "admin" : "viewer");
            TickProfiler.touch();
            Object result = supplier.get(query);
            byte[] body = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            sendMaybeGzipped(exchange, 200, body);
        } catch (Exception e) {
            CreateTickController.LOGGER.warn("Web API error: {}", e.toString());
            sendText(exchange, 500, "internal error");
        }
    }

    private static void handleReport(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange);
            if (resolveAccess(exchange, query.get("key")) == null) {
                sendText(exchange, 403, "access denied or expired - use /lagmap in game to get a fresh link");
                return;
            }
            TickProfiler.touch();
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            sendText(exchange, 200, TextReport.build());
        } catch (Exception e) {
            CreateTickController.LOGGER.warn("Web report error: {}", e.toString());
            sendText(exchange, 500, "internal error: " + e);
        }
    }

    private static void handleIndex(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            sendText(exchange, 405, "method not allowed");
            return;
        }
        // Without this check, every unknown path such as "/favicon.ico" would return the dashboard
        // page.
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            sendText(exchange, 404, "not found");
            return;
        }
        byte[] body = loadIndexHtml();
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        sendMaybeGzipped(exchange, 200, body);
    }

    /**
     * Send {@code body}, gzip-compressing it when it is larger than 1 KiB and
     * the client advertises support.
     */
    private static void sendMaybeGzipped(HttpExchange exchange, int code, byte[] body) throws IOException {
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        // Bodies of 1 KiB or less are sent uncompressed, since gzip overhead would outweigh the
        // saving.
        if (body.length > 1024 && acceptEncoding != null && acceptEncoding.contains("gzip")) {
            // The buffer is pre-sized to a quarter of the input, at least 64 bytes.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(64, body.length / 4));
            // The try block must close the gzip stream before the buffer is read: closing writes
            // the gzip trailer, and without it the client receives a truncated stream.
            try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(buffer)) {
                gzip.write(body);
            }
            body = buffer.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // The length is taken after compression, so the declared length matches the bytes actually
        // written. A length of 0 here tells the JDK server to use chunked encoding, which an empty
        // body still handles correctly.
        exchange.sendResponseHeaders(code, body.length);
        try (var os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Synchronized so concurrent first requests load the page once. A missing resource is not
     * cached, so the lookup is retried on each request.
     */
    private static synchronized byte[] loadIndexHtml() throws IOException {
        if (indexHtml == null) {
            try (var in = AdminWebServer.class.getResourceAsStream(
                    "/assets/createtickcontroller/web/index.html")) {
                if (in == null) {
                    return "dashboard resource missing".getBytes(StandardCharsets.UTF_8);
                }
                indexHtml = in.readAllBytes();
            }
        }
        return indexHtml;
    }

    // -------------------------------------------------------------------------
    // API
    // -------------------------------------------------------------------------

    private static Object apiStatus(Map<String, String> query) {
        // LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> out = new LinkedHashMap<>();
        // "admin"/"viewer" so the page can disable mutation controls for a
        // viewer; /api/set enforces admin access server-side.
        out.put("access", query.getOrDefault("__access", "viewer"));
        out.put("mspt", DynamicTickController.getLastMspt());
        out.put("tps", DynamicTickController.getLastTps());
        out.put("manualDivisor", TickControllerManager.getGlobalTickDivisor());
        out.put("emergencyOverlay", TickControllerManager.getEmergencyOverlay());
        out.put("effectiveDivisor", TickControllerManager.getEffectiveGlobalTickDivisor());
        out.put("syncDivisor", TickControllerManager.getGlobalSyncDivisor());
        out.put("emergencyEnabled", TickControllerConfig.emergencyEnabled);
        out.put("emergencyActive", DynamicTickController.isEmergencyActive());
        out.put("emergencyPaused", DynamicTickController.isManualOverride());
        out.put("profilerActive", TickProfiler.isActive());
        out.put("blacklist", TickControllerManager.getBlacklistedTypes());
        out.put("typeDivisors", TickControllerManager.getAllTypeTickDivisors());
        // No secret is exposed - only whether one is required.
        out.put("tokenRequired", !TickControllerConfig.webToken.isEmpty());
        out.put("logisticsView", TickControllerConfig.logisticsViewEnabled);
        // Port of the separate logistics listener: the running one if any,
        // otherwise the configured port when it differs from the dashboard's.
        int own = PublicLogisticsApi.ownListenerPort();
        int lp = TickControllerConfig.logisticsViewPort;
        // For example, with no running listener, lp=8081 and webPort=8080, this gives 8081. If lp
        // equals webPort or is not positive, it gives 0.
        out.put("logisticsPort", own > 0 ? own
                : (lp > 0 && lp != TickControllerConfig.webPort ? lp : 0));
        out.put("logisticsPortActive", own > 0);
        out.put("logisticsShared", PublicLogisticsApi.servedOnDashboard());
        return out;
    }

    private static Object apiTypes(Map<String, String> query) {
        long windowTicks = TickProfiler.getWindowLengthTicks();
        Set<String> managedTypes = TickControllerManager.getAllTypeNames();
        List<Map<String, Object>> types = new ArrayList<>();
        for (TickProfiler.TypeSnap s : TickProfiler.typeSnapshot) {
            // Types with no recorded ticks or time in the window are left out.
            if (s.ticks() == 0 && s.nanos() == 0) continue;
            String name = s.type();
            Map<String, Object> row = new HashMap<>();
            row.put("type", name);
            // The ticks==0 guard avoids division by zero. For example, 5,000,000 ns over 2,500
            // ticks gives 2.0 µs per tick.
            row.put("usPerTick", s.ticks() == 0 ? 0.0 : s.nanos() / 1000.0 / s.ticks());
            row.put("msPerServerTick", s.nanos() / 1_000_000.0 / windowTicks);
            row.put("ticksPerServerTick", (double) s.ticks() / windowTicks);
            row.put("mainMsPerServerTick", s.mainNanos() / 1_000_000.0 / windowTicks);
            row.put("mainInstances", s.mainInstances());
            // Managed when registered here or known as an external controller type.
            boolean managed = managedTypes.contains(name) || TickControllerManager.isExternalTypeName(name);
            Integer typeDivisor = TickControllerManager.getTypeTickDivisor(name);
            row.put("managed", managed);
            // An explicit type divisor wins. Otherwise, a managed type that is not blacklisted
            // uses the effective global divisor, and every other type reports 1.
            row.put("divisor", typeDivisor != null ? typeDivisor
                    : (managed && !TickControllerManager.isBlacklisted(name)
                    ? TickControllerManager.getEffectiveGlobalTickDivisor() : 1));
            row.put("blacklisted", TickControllerManager.isBlacklisted(name));
            types.add(row);
        }

        Map<String, Object> out = new HashMap<>();
        out.put("windowTicks", windowTicks);
        out.put("windowServerTicks", 100);
        out.put("profilerActive", TickProfiler.isActive());
        out.put("types", types);
        return out;
    }

    private static Object apiHeatmap(Map<String, String> query) {
        long windowTicks = TickProfiler.getWindowLengthTicks();
        List<Map<String, Object>> chunks = new ArrayList<>();
        boolean tess = TessellateRegionsCompat.available();
        for (TickProfiler.ChunkSnap s : TickProfiler.chunkSnapshot) {
            // Chunks with no recorded cost are not sent.
            if (s.nanos() == 0) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("dim", s.dim());
            row.put("cx", s.cx());
            row.put("cz", s.cz());
            // pool-inclusive cost -> "is this chunk costly?"
            row.put("usPerServerTick", s.nanos() / 1000.0 / windowTicks);
            row.put("blocks", s.blocks());
            // main-thread cost, only reported when Tessellate regions are available
            if (tess && s.mainNanos() > 0) {
                row.put("mainUs", s.mainNanos() / 1000.0 / windowTicks);
            }
            chunks.add(row);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("windowTicks", windowTicks);
        out.put("profilerActive", TickProfiler.isActive());
        out.put("chunks", chunks);
        return out;
    }

    private static Object apiWorld(Map<String, String> query) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> dims = new ArrayList<>(WorldSnapshot.tickingChunks.keySet());
        out.put("dims", dims);

        String dim = query.get("dim");
        long layerVersion = WorldSnapshot.chunkLayerVersion;
        out.put("layerVersion", layerVersion);
        // Layers are sent unless the client passes layers=0. Without a dim, only dims, players,
        // ships and the version are returned.
        boolean wantLayers = !"0".equals(query.get("layers"));
        if (dim != null && wantLayers) {
            // The client sends the layer version it already has; when it still
            // matches, the chunk layers are not sent again.
            String clientVersion = query.get("v");
            // The comparison is on the decimal string, so "42" matches version 42, while "042"
            // causes a full resend.
            if (clientVersion != null && clientVersion.equals(Long.toString(layerVersion))) {
                out.put("layersUnchanged", true);
            } else {
                // A dim with no entry yields null here, which packChunks turns into an empty list.
                out.put("ticking", packChunks(WorldSnapshot.tickingChunks.get(dim)));
                out.put("loaded", packChunks(WorldSnapshot.loadedChunks.get(dim)));
            }
        }

        List<Map<String, Object>> players = new ArrayList<>();
        for (WorldSnapshot.PlayerMark p : WorldSnapshot.players) {
            // With no dim given, players from every dimension are listed. Ships and held ships
            // below follow the same rule.
            if (dim != null && !p.dim().equals(dim)) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("name", p.name());
            row.put("dim", p.dim());
            row.put("x", p.x());
            row.put("z", p.z());
            players.add(row);
        }
        out.put("players", players);

        List<Map<String, Object>> ships = new ArrayList<>();
        for (SableCompat.ShipInfo s : WorldSnapshot.ships) {
            if (dim != null && !s.dim().equals(dim)) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("name", s.name());
            // id/fullId let the dashboard address a ship for removal
            row.put("id", s.id());
            row.put("fullId", s.fullId());
            row.put("dim", s.dim());
            row.put("x", s.x());
            row.put("z", s.z());
            // The order is minCx, minCz, maxCx, maxCz.
            row.put("plot", new int[]{s.plotMinCx(), s.plotMinCz(), s.plotMaxCx(), s.plotMaxCz()});
            ships.add(row);
        }
        out.put("ships", ships);

        // Held Sable ships, reported with their position only.
        List<Map<String, Object>> heldShips = new ArrayList<>();
        for (SableCompat.HeldShipInfo h : WorldSnapshot.heldShips) {
            if (dim != null && !h.dim().equals(dim)) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("id", h.id());
            row.put("fullId", h.fullId());
            row.put("dim", h.dim());
            row.put("x", h.x());
            row.put("z", h.z());
            heldShips.add(row);
        }
        out.put("heldShips", heldShips);
        return out;
    }

    /** Expand packed chunk keys into compact {@code [cx, cz]} pairs. */
    private static List<int[]> packChunks(long[] packed) {
        // Pre-sized to the number of packed keys, with a null array giving an empty list.
        List<int[]> out = new ArrayList<>(packed == null ? 0 : packed.length);
        if (packed != null) {
            for (long p : packed) {
                out.add(new int[]{WorldSnapshot.chunkX(p), WorldSnapshot.chunkZ(p)});
            }
        }
        return out;
    }

    private static Object apiChunk(Map<String, String> query) {
        String dim = query.getOrDefault("dim", "");
        // A non-integer cx or cz throws NumberFormatException. handleApi catches it and answers
        // 500.
        int cx = Integer.parseInt(query.getOrDefault("cx", "0"));
        int cz = Integer.parseInt(query.getOrDefault("cz", "0"));
        long windowTicks = TickProfiler.getWindowLengthTicks();

        List<Map<String, Object>> blocks = new ArrayList<>();
        for (TickProfiler.PosSnap s : TickProfiler.posSnapshot) {
            if (!s.dim().equals(dim)) continue;
            // The arithmetic shift floors negative coordinates. For example, x = -1 gives chunk -1
            // and x = -17 gives chunk -2, which matches block-to-chunk mapping; integer division
            // would give 0 and -1 instead.
            if ((s.x() >> 4) != cx || (s.z() >> 4) != cz) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("x", s.x());
            row.put("y", s.y());
            row.put("z", s.z());
            row.put("type", s.type());
            row.put("usPerServerTick", s.nanos() / 1000.0 / windowTicks);
            row.put("tickRate", (double) s.ticks() / windowTicks);
            blocks.add(row);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("dim", dim);
        out.put("cx", cx);
        out.put("cz", cz);
        out.put("blocks", blocks);
        return out;
    }

    private static Object apiTypeDetail(Map<String, String> query) {
        // Per-position list for one controller type, costliest first (top 30).
        String type = query.getOrDefault("name", "");
        long windowTicks = TickProfiler.getWindowLengthTicks();

        List<TickProfiler.PosSnap> matching = new ArrayList<>();
        for (TickProfiler.PosSnap s : TickProfiler.posSnapshot) {
            if (s.type().equals(type)) matching.add(s);
        }
        // Sorted by nanos descending so the costliest positions come first.
        matching.sort((a, b) -> Long.compare(b.nanos(), a.nanos()));

        List<Map<String, Object>> blocks = new ArrayList<>();
        // Only the first 30 are listed, while "total" still reports every match.
        int limit = Math.min(30, matching.size());
        for (int i = 0; i < limit; i++) {
            TickProfiler.PosSnap s = matching.get(i);
            Map<String, Object> row = new HashMap<>();
            row.put("dim", s.dim());
            row.put("x", s.x());
            row.put("y", s.y());
            row.put("z", s.z());
            row.put("usPerServerTick", s.nanos() / 1000.0 / windowTicks);
            row.put("tickRate", (double) s.ticks() / windowTicks);
            blocks.add(row);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("type", type);
        out.put("total", matching.size());
        out.put("blocks", blocks);
        return out;
    }

    private static Object apiArea(Map<String, String> query) {
        // All block positions inside one dimension's chunk rectangle, with a
        // per-type cost breakdown.
        String dim = query.getOrDefault("dim", "");
        int cx0 = Integer.parseInt(query.getOrDefault("cx0", "0"));
        int cz0 = Integer.parseInt(query.getOrDefault("cz0", "0"));
        int cx1 = Integer.parseInt(query.getOrDefault("cx1", "0"));
        int cz1 = Integer.parseInt(query.getOrDefault("cz1", "0"));
        long windowTicks = TickProfiler.getWindowLengthTicks();

        Map<String, long[]> byType = new HashMap<>();   // type -> [nanos, instances]
        List<TickProfiler.PosSnap> matching = new ArrayList<>();
        for (TickProfiler.PosSnap s : TickProfiler.posSnapshot) {
            if (!s.dim().equals(dim)) continue;
            int cx = s.x() >> 4;
            int cz = s.z() >> 4;
            // Both corners are inclusive. For example, cx0=0 and cx1=2 cover three chunk columns.
            // If a lower bound exceeds its upper bound, nothing matches.
            if (cx < cx0 || cz < cz0 || cx > cx1 || cz > cz1) continue;
            matching.add(s);
            // acc[0] sums nanos and acc[1] counts positions for each type across the whole
            // rectangle, not only the 60 blocks returned below.
            long[] acc = byType.computeIfAbsent(s.type(), k -> new long[2]);
            acc[0] += s.nanos();
            acc[1] += 1;
        }
        matching.sort((a, b) -> Long.compare(b.nanos(), a.nanos()));

        List<Map<String, Object>> types = new ArrayList<>();
        byType.forEach((t, acc) -> {
            Map<String, Object> row = new HashMap<>();
            row.put("type", t);
            row.put("msPerServerTick", acc[0] / 1_000_000.0 / windowTicks);
            row.put("count", acc[1]);
            types.add(row);
        });
        // The values were stored as boxed Double, so the cast holds. Types are sorted costliest
        // first.
        types.sort((a, b) -> Double.compare((double) b.get("msPerServerTick"),
                (double) a.get("msPerServerTick")));

        List<Map<String, Object>> blocks = new ArrayList<>();
        // Blocks are capped at 60, while "totalBlocks" counts every match in the rectangle.
        int limit = Math.min(60, matching.size());
        for (int i = 0; i < limit; i++) {
            TickProfiler.PosSnap s = matching.get(i);
            Map<String, Object> row = new HashMap<>();
            row.put("x", s.x());
            row.put("y", s.y());
            row.put("z", s.z());
            row.put("type", s.type());
            row.put("usPerServerTick", s.nanos() / 1000.0 / windowTicks);
            row.put("tickRate", (double) s.ticks() / windowTicks);
            blocks.add(row);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("dim", dim);
        out.put("totalBlocks", matching.size());
        out.put("types", types);
        out.put("blocks", blocks);
        return out;
    }

    /** Actions the admin write endpoint accepts. Anything else is rejected. */
    private static final java.util.Set<String> SET_ACTIONS = java.util.Set.of(
            "globalTick", "globalSync", "typeDivisor", "typeReset",
            "blacklistAdd", "blacklistRemove",
            "emergencyPause", "emergencyResume", "emergencyReset",
            // Deletes a Sable ship by id.
            "removeShip"
    );

    /** Write an error response and log the reject reason at debug (ops can see probes). */
    private static void badSet(HttpExchange exchange, String why) throws IOException {
        // Rejects are logged at debug only, so malformed requests do not fill the normal log.
        CreateTickController.LOGGER.debug("Web API set: bad request ({})", why);
        sendText(exchange, 400, "bad request: " + why);
    }

    /**
     * Admin write endpoint. Requires admin access and a bounded, strictly
     * validated JSON body before the action is applied. The mutation is
     * executed on the server thread.
     */
    private static void handleSet(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "method not allowed");
                return;
            }

            // read the body first: the key is taken from the JSON, not the URL
            byte[] raw = readBounded(exchange, MAX_SET_BODY);
            if (raw == null) {
                sendText(exchange, 413, "request body too large");
                return;
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            JsonObject json;
            try {
                JsonElement el = JsonParser.parseString(body);
                // JSON null, arrays and bare primitives all end up as null here and are rejected
                // as "not a JSON object".
                json = (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
            } catch (RuntimeException e) {   // malformed / non-JSON body
                json = null;
            }
            if (json == null) {
                badSet(exchange, "body is not a JSON object");
                return;
            }

            // key is read from "key", falling back to "token"
            String key = setString(json, "key");
            // An empty "key" string also falls back to "token".
            if (key == null || key.isEmpty()) {
                key = setString(json, "token");
            }
            // A missing key becomes "" so a remote caller is denied, while a same-origin loopback
            // request without proxy headers still resolves to ADMIN. Only ADMIN passes; a viewer session
            // gets 403.
            if (resolveAccess(exchange, key == null ? "" : key) != WebSessions.Access.ADMIN) {
                sendText(exchange, 403, "admin access required");
                return;
            }

            // validate action against the whitelist
            String action = setString(json, "action");
            if (action == null || !SET_ACTIONS.contains(action)) {
                badSet(exchange, "missing or unknown action");
                return;
            }
            // name is optional for global actions; when present it must be a string.
            // setString returns null for a present-but-non-string value, so treat
            // that as a type error (and a null element as absent).
            String name = setString(json, "name");
            // An explicit JSON null leaves name null without an error, the same as omitting it. A
            // number or object in "name" is rejected.
            if (json.has("name") && !json.get("name").isJsonNull() && name == null) {
                badSet(exchange, "name must be a string");
                return;
            }
            // a non-numeric, fractional, or out-of-range value is a type/range
            // error rather than a silent 0
            int value = 0;
            if (json.has("value")) {
                JsonElement v = json.get("value");
                if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
                    badSet(exchange, "value must be a number");
                    return;
                }
                double dv = v.getAsDouble();
                // Accepts only whole numbers that fit an int. For example, 4 and 4.0 give 4, while
                // 4.5 and 3000000000 are rejected. Both int bounds are exactly representable as
                // doubles, so the cast below cannot wrap.
                if (dv != Math.rint(dv) || dv < Integer.MIN_VALUE || dv > Integer.MAX_VALUE) {
                    badSet(exchange, "value must be an integer");
                    return;
                }
                value = (int) dv;
            }

            // The field is read once into a local so the check and the queued task use the same
            // reference, even if stop() clears the field meanwhile.
            MinecraftServer server = minecraftServer;
            if (server == null) {
                sendText(exchange, 503, "server not available");
                return;
            }
            // ship removal goes to Sable, not through applyAction()
            if ("removeShip".equals(action)) {
                final String shipId = name;
                // The task only queues work on the server thread, and "ok" is sent before it runs.
                // A 200 means the removal was scheduled, not that a ship was found; the outcome
                // only appears in the log.
                server.execute(() -> {
                    String removed = SableCompat.removeShip(server, shipId);
                    CreateTickController.LOGGER.info(removed != null
                            ? "Web dashboard removed ship: " + removed
                            : "Web dashboard ship removal found no match for " + shipId);
                });
                sendText(exchange, 200, "ok");
                return;
            }
            // effectively final copy for the server-thread lambda
            final int v = value;
            // As with ship removal, the 200 below is sent once the action is queued. The caller
            // cannot tell from the response whether the manager accepted the value.
            server.execute(() -> applyAction(action, name, v));
            sendText(exchange, 200, "ok");
        } catch (Exception e) {
            CreateTickController.LOGGER.debug("Web API set error: {}", e.toString());
            sendText(exchange, 400, "bad request");
        }
    }

    /** Returns the field as a String only when it is actually a JSON string. */
    private static String setString(JsonObject json, String k) {
        JsonElement e = json.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? e.getAsString() : null;
    }

    /** Apply a validated control action. MUST be called on the server thread. */
    private static void applyAction(String action, String name, int value) {
        // "removeShip" is handled before this point and never reaches the switch. Name-based
        // actions with a null name do nothing.
        switch (action) {
            case "globalTick" -> TickControllerManager.setGlobalTickDivisor(value);
            case "globalSync" -> TickControllerManager.setGlobalSyncDivisor(value);
            case "typeDivisor" -> { if (name != null) TickControllerManager.setTypeTickDivisor(name, value); }
            case "typeReset" -> { if (name != null) TickControllerManager.resetType(name); }
            case "blacklistAdd" -> { if (name != null) TickControllerManager.addToBlacklist(name); }
            case "blacklistRemove" -> { if (name != null) TickControllerManager.removeFromBlacklist(name); }
            case "emergencyPause" -> DynamicTickController.setManualOverride(true);
            case "emergencyResume" -> DynamicTickController.setManualOverride(false);
            case "emergencyReset" -> DynamicTickController.resetEmergency();
            default -> CreateTickController.LOGGER.warn("Unknown web action: {}", action);
        }
    }

    private static Map<String, String> parseQuery(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without "=" or with an empty name, such as "a" or "=x", are dropped. A
            // repeated name keeps its last value. URLDecoder also turns "+" into a space.
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void sendText(HttpExchange exchange, int code, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // Force plain-text rendering so an error echoing request input can
        // never be sniffed as HTML in a browser.
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        exchange.sendResponseHeaders(code, body.length);
        try (var os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

}
