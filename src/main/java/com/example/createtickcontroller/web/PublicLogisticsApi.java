/*
 * Serves the public logistics web page, its static scripts and styles, item textures and a small
 * JSON API over the JDK HTTP server, either on a listener of its own or inside the dashboard
 * server. `register` picks the listener and `shutdown` tears it down and clears the shared static
 * state: limiter buckets, per-client counters, the static-file cache and the asset-token cache.
 * Every request goes through `handle`, which applies, in order, the enabled flag, the GET-only
 * rule, the route whitelist, the query length cap, the per-client and global token limits, a
 * semaphore and a per-client slot, before `dispatch` picks a `serve*` method. The `serve*` methods
 * build the body from `LogisticsPublicData`, `AssetIndex`, `ItemNameIndex` or bundled resources,
 * then share the ETag, gzip and header helpers at the end of the class.
 */
package com.example.createtickcontroller.web;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.logistics.LogisticsPublicData;
import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import net.neoforged.fml.ModList;

/**
 * The PUBLIC logistics page and its JSON API. It is served either by a dedicated {@link HttpServer}
 * on {@code logisticsViewPort}, or on the dashboard server itself when that port is unset or equal
 * to {@code webPort}. The data comes pre-encoded from {@link LogisticsPublicData}.
 *
 * <p>
 * Guarantees : a {@link PublicRateLimiter} per client and a global one, in-flight caps
 * {@link #MAX_IN_FLIGHT} / {@link #MAX_IN_FLIGHT_PER_CLIENT} (assets have their own), a catch-all 500
 * (no stack leaked), an exact whitelist of routes, a {@code 414} on an over-long query, a
 * {@code 304}-by-ETag path, CSP + nosniff on the page, and {@code 503 indexing assets} when an asset
 * or name index is busy. Routes ({@code /logistics[/...]} for the page/assets, {@code /api/pub/...}
 * for the JSON API) ; any other path is {@code 404}.
 */
public final class PublicLogisticsApi {

    private PublicLogisticsApi() {
    }

    /**
     * One shared Gson instance encodes error messages and the names map; it is used from all
     * handler threads.
     */
    private static final Gson GSON = new Gson();

    // Backpressure : a global in-flight cap plus a per-client cap, so a flood from one address
    // cannot starve everyone. Released in a finally.
    static final int MAX_IN_FLIGHT = 6;
    /**
     * At most two data requests from one client key run at once; a third gets an immediate 503
     * rather than waiting.
     */
    static final int MAX_IN_FLIGHT_PER_CLIENT = 2;
    /**
     * Asset permits are counted apart from data permits, so the six asset slots and the six data
     * slots never compete.
     */
    static final int MAX_ASSET_IN_FLIGHT = 6;
    static final int MAX_ASSET_IN_FLIGHT_PER_CLIENT = 4;

    /** Cap on a short query ({@code ?since=..&expand=..}). */
    private static final int MAX_QUERY_BYTES = 512;

    // {@code /api/pub/icons} and {@code /api/pub/names} send up to {@link #MAX_ICON_IDS} ids in one
    // query, so they get a roomier cap than the other routes.
    private static final int MAX_ICONS_QUERY_BYTES = 8192;
    /** Maximum number of ids accepted in one icon request. */
    static final int MAX_ICON_IDS = 100;
    /** Size caps handed to {@link ModelDescriptor#iconsBody} ; each ICONS_CHARS_PER_TOKEN chars cost one extra token. */
    static final int MAX_ICONS_JSON_CHARS = 256 * 1024;
    /**
     * Integer division in `serveIcons` turns body size into extra tokens: a 70,000-char body gives
     * 70000 / 32768 = 2 tokens.
     */
    static final int ICONS_CHARS_PER_TOKEN = 32 * 1024;
    /**
     * Passed with `MAX_COLD_CHARS` to `ModelDescriptor.iconsBody` as its limits; `serveIcons` also
     * charges one extra token for each cold build that call reports.
     */
    static final int MAX_COLD_BUILDS = 32;
    static final int MAX_COLD_CHARS = 64 * 1024;

    /**
     * Data routes (networks, net, flows, history) take a permit here with `tryAcquire`, which
     * never blocks, so a full pool answers 503 at once.
     */
    private static final Semaphore IN_FLIGHT = new Semaphore(MAX_IN_FLIGHT);
    // Image/HTML assets use their own semaphore, so a burst of textures cannot take the permits of
    // the logistics data requests.
    private static final Semaphore ASSET_IN_FLIGHT = new Semaphore(MAX_ASSET_IN_FLIGHT);
    /**
     * Maps a client key to its number of data requests in flight; an entry is removed when its
     * count drops to zero, so idle clients leave nothing behind.
     */
    private static final ConcurrentHashMap<String, Integer> PER_CLIENT = new ConcurrentHashMap<>();
    /**
     * Same bookkeeping as `PER_CLIENT`, but for the asset routes and with a cap of four.
     */
    private static final ConcurrentHashMap<String, Integer> PER_CLIENT_ASSET = new ConcurrentHashMap<>();

    /**
     * One limiter holds the per-client and the global token buckets for both kinds; `shutdown`
     * clears it.
     */
    private static final PublicRateLimiter LIMITER = new PublicRateLimiter();

    /**
     * A network id is exactly twelve lowercase hex digits; the same pattern is matched again in
     * `serveNetwork` to pull out the id group.
     */
    private static final Pattern NET_PATH = Pattern.compile("^/api/pub/net/([0-9a-f]{12})$");
    private static final Pattern FLOWS_PATH = Pattern.compile("^/api/pub/net/([0-9a-f]{12})/flows$");
    private static final Pattern HISTORY_PATH = Pattern.compile("^/api/pub/net/([0-9a-f]{12})/history$");
    /**
     * The flows cursor is unsigned, unlike `since`; nineteen digits can still overflow a long,
     * which `serveFlows` turns into a 400.
     */
    private static final Pattern CURSOR = Pattern.compile("^[0-9]{1,19}$");

    /** Flows bodies smaller than this are sent raw, even to a client accepting gzip. */
    private static final int FLOWS_GZIP_MIN = 1024;
    /** Texture endpoint : /api/pub/tex/{namespace}/{path}.png. */
    private static final Pattern TEX_PATH = Pattern.compile(
        "^/api/pub/tex/([a-z0-9_.-]{1,64})/([a-z0-9_.-]+(?:/[a-z0-9_.-]+){0,15})\\.png$");
    /** {@code expand} : {@code w:<n>:<x>:<y>:<z>}. */
    private static final Pattern EXPAND = Pattern.compile("^w:[0-9]+:-?[0-9]+:-?[0-9]+:-?[0-9]+$");
    /** {@code since} : a SIGNED long. */
    private static final Pattern SINCE = Pattern.compile("^-?[0-9]{1,19}$");
    /** Only quoted, printable ETags are forwarded to the client. */
    private static final Pattern SAFE_ETAG = Pattern.compile("^(W/)?\"[\\x21\\x23-\\x7e]{1,128}\"$");

    /**
     * Sent only with the HTML page: scripts and connections are limited to this origin, images
     * also allow data: URLs, inline styles are allowed, and framing is refused.
     */
    private static final String CSP = "default-src 'self'; img-src 'self' data:; "
            + "script-src 'self'; style-src 'self' 'unsafe-inline'; connect-src 'self'; "
            + "frame-ancestors 'none'; object-src 'none'; base-uri 'none'";
    /**
     * Every JSON response, errors included, carries this type and charset.
     */
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /**
     * Textures are cached for a week and marked immutable, and each response also carries the
     * texture's own ETag for revalidation.
     */
    private static final String TEX_CACHE = "public, max-age=604800, immutable";
    /** An un-versioned STATIC asset : an hour. */
    private static final String STATIC_CACHE = "public, max-age=3600";
    /** A versioned ({@code ?v=}) STATIC asset whose token matches the current one : a week. */
    private static final String VERSIONED_CACHE = "public, max-age=604800, immutable";
    /** Token from {@link #assetToken} : version + 8 hex. */
    private static final Pattern VERSION_TOKEN = Pattern.compile("^[A-Za-z0-9._+-]{1,64}$");

    /**
     * Upper bound on worker threads of the own listener; its pool has no queue, so work beyond
     * this is rejected by `AbortPolicy`.
     */
    private static final int OWN_MAX_THREADS = 8;
    /**
     * `ownServer` and `ownExecutor` are only read and written under the class lock taken by
     * `register` and `shutdown`; `ownPort` is volatile so other threads can read it without that
     * lock.
     */
    private static HttpServer ownServer;
    private static ExecutorService ownExecutor;
    /**
     * Holds the port the own listener really bound, or 0 when there is none; `shutdown` resets it.
     */
    private static volatile int ownPort = 0;
    /** Whether the page is served by the dashboard server itself rather than the listener we own. */
    private static volatile boolean sharedRegistered = false;

    /**
     * Set on the first warning and never reset by `shutdown`, so the ignored-option warning is
     * logged at most once per process.
     */
    private static volatile boolean downloadKeyWarned = false;

    /**
     * Classpath folder holding the page's HTML, JS and CSS; names from the route table are
     * appended to it.
     */
    private static final String RES_DIR = "/assets/createtickcontroller/web/";

    /**
     * Same cap as `MAX_ICON_IDS`, enforced on the part count in `serveNames` before any id is
     * checked.
     */
    static final int MAX_NAME_IDS = 100;

    /**
     * Each whitelisted path maps to one constant; `handle` uses the constant to choose the limiter
     * kind, the query cap and the cost before `dispatch` runs the handler.
     */
    private enum Route {
        PAGE,
        JS,
        CSS,
        MOCK_JS,
        EN_JS,
        NETWORKS,
        NET,
        FLOWS,
        HISTORY,
        ICONS,
        TEX,
        NAMES
    }

    /**
     * A distinct, positive `logisticsViewPort` gets a listener of its own, but only while the view
     * is enabled. Otherwise both contexts go on the dashboard server even when the view is
     * disabled, and `handle` then answers 404 there. Synchronized with `shutdown` so the listener
     * fields change as one step.
     */
    public static synchronized void register(HttpServer server) {
        int port = TickControllerConfig.logisticsViewPort;
        if (port > 0 && port != TickControllerConfig.webPort) {
            if (TickControllerConfig.logisticsViewEnabled) {
                startOwn(port);
            }
        } else {
            server.createContext("/logistics", PublicLogisticsApi::handle);
            server.createContext("/api/pub/", PublicLogisticsApi::handle);
            sharedRegistered = true;
        }
        // The name index build is started only when the view is on, so a disabled view does not
        // index anything.
        if (TickControllerConfig.logisticsViewEnabled) {
            if (TickControllerConfig.logisticsViewDownloadVanillaAssets && !downloadKeyWarned) {
                downloadKeyWarned = true;
                CreateTickController.LOGGER.warn("Logistics view: logisticsDownloadVanillaAssets is ignored since CTC 1.7.4 (no download any more). Use logisticsVanillaAssetsPath (client jar, resource pack zip or folder) for vanilla textures.");
            }
            ItemNameIndex.startBuild();
        }
    }

    /**
     * Returns early if a listener already exists, so a second `register` does not bind the port
     * twice.
     */
    private static void startOwn(int port) {
        if (ownServer != null) {
            return;
        }
        String bind = TickControllerConfig.webBindAddress;
        ExecutorService executor = null;
        try {
            // A backlog of 0 lets the JDK pick its default queue length.
            HttpServer s = HttpServer.create(new InetSocketAddress(bind, port), 0);
            // Core size 1 and a `SynchronousQueue` mean no request waits in a queue: a new thread
            // is made up to eight, then `AbortPolicy` rejects the task. Idle extra threads exit
            // after 30 seconds.
            executor = new ThreadPoolExecutor(1, OWN_MAX_THREADS, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                    r -> {
                        Thread t = new Thread(r, "CTC-Logistics-Web");
                        // Daemon threads keep this pool from holding the JVM open if `shutdown` is
                        // never called.
                        t.setDaemon(true);
                        return t;
                    }, new ThreadPoolExecutor.AbortPolicy());
            s.setExecutor(executor);
            s.createContext("/logistics", PublicLogisticsApi::handle);
            s.createContext("/api/pub/", PublicLogisticsApi::handle);
            s.start();
            // The fields are set only after `start()` succeeds, so a failed start leaves
            // `ownServer` null and a later `register` can try again.
            ownServer = s;
            ownExecutor = executor;
            ownPort = s.getAddress() != null ? s.getAddress().getPort() : port;
            CreateTickController.LOGGER.info("Public logistics page listening on http://{}:{}/logistics", bind, port);
        } catch (IOException | RuntimeException e) {
            // On failure the half-built pool is stopped; the error log says no fallback to the
            // dashboard port is made.
            if (executor != null) {
                executor.shutdownNow();
            }
            CreateTickController.LOGGER.error("Failed to start the public logistics listener on {}:{}: {} (the page is NOT served on the dashboard port either)",
                    bind, port, e.toString());
        }
    }

    public static int ownListenerPort() {
        return ownPort;
    }

    public static boolean servedOnDashboard() {
        return sharedRegistered;
    }

    /**
     * Stops the own listener with no grace period, then clears every static cache and counter, so
     * a later `register` rebuilds tokens, static bodies and indexes from scratch.
     */
    public static synchronized void shutdown() {
        if (ownServer != null) {
            try {
                // A runtime failure while stopping is ignored so the rest of the cleanup still
                // runs.
                ownServer.stop(0);
            } catch (RuntimeException e) {
            }
            ownServer = null;
            CreateTickController.LOGGER.info("Public logistics listener stopped");
        }
        ownPort = 0;
        sharedRegistered = false;
        if (ownExecutor != null) {
            ownExecutor.shutdownNow();
            ownExecutor = null;
        }
        LIMITER.clear();
        PER_CLIENT.clear();
        PER_CLIENT_ASSET.clear();
        // `STATIC` and `TOKENS` are plain `HashMap`s, so they are cleared under the same locks
        // used by `loadStatic` and `assetToken`.
        synchronized (STATIC) {
            STATIC.clear();
        }
        synchronized (TOKENS) {
            TOKENS.clear();
        }
        AssetIndex.invalidate();
        ItemNameIndex.invalidate();
    }

    /**
     * The order of checks sets what each request costs. A disabled view, a non-GET method, an
     * unknown path or an over-long query is refused before any token is spent. A refusal by the
     * limiter happens before a permit is taken, so rejected requests never hold the semaphore.
     */
    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            // `api` picks a JSON error body for `/api/pub/` paths and plain text for the page
            // paths.
            boolean api = path != null && path.startsWith("/api/pub/");
            if (!TickControllerConfig.logisticsViewEnabled) {
                sendError(ex, 404, api ? "disabled" : "page d\u00e9sactiv\u00e9e par l'administrateur", api);
                return;
            }
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET");
                sendError(ex, 405, "method not allowed", api);
                return;
            }
            Route route = route(path);
            if (route == null) {
                sendError(ex, 404, "not found", api);
                return;
            }
            // Only the four data routes count as API; icons, names, textures and page files draw
            // from the asset buckets.
            PublicRateLimiter.Kind kind = route != Route.NETWORKS && route != Route.NET && route != Route.FLOWS
                    && route != Route.HISTORY ? PublicRateLimiter.Kind.ASSET : PublicRateLimiter.Kind.API;
            String rawQuery = ex.getRequestURI().getRawQuery();
            int maxQuery = route != Route.ICONS && route != Route.NAMES ? MAX_QUERY_BYTES : MAX_ICONS_QUERY_BYTES;
            // The length is measured on the raw, still percent-encoded query, so `?since=5` is 7
            // bytes; icons and names get 8192 bytes instead of 512.
            if (rawQuery != null && rawQuery.getBytes(StandardCharsets.UTF_8).length > maxQuery) {
                sendError(ex, 414, "query too long", api);
                return;
            }
            String client = PublicRateLimiter.clientKey(ex);
            // Icons and names pay by id count (see `iconCost`); every other route costs one token.
            double cost = route != Route.ICONS && route != Route.NAMES ? 1.0 : iconCost(rawQuery);
            long retryAfter = LIMITER.tryAcquire(client, kind, cost);
            if (retryAfter > 0L) {
                send429(ex, retryAfter);
                return;
            }
            // The page files themselves skip the global limiter.
            boolean pageFile = route == Route.PAGE || route == Route.JS || route == Route.CSS || route == Route.MOCK_JS
                    || route == Route.EN_JS;
            if (!pageFile) {
                // A positive return is the wait in seconds sent in `Retry-After`; 0 means a global
                // token was taken.
                long globalRetry = LIMITER.tryAcquireGlobal(kind);
                if (globalRetry > 0L) {
                    send429(ex, globalRetry);
                    return;
                }
            }
            boolean asset = kind == PublicRateLimiter.Kind.ASSET;
            Semaphore pool = asset ? ASSET_IN_FLIGHT : IN_FLIGHT;
            ConcurrentHashMap<String, Integer> perClient = asset ? PER_CLIENT_ASSET : PER_CLIENT;
            int perClientMax = asset ? MAX_ASSET_IN_FLIGHT_PER_CLIENT : MAX_IN_FLIGHT_PER_CLIENT;
            if (!pool.tryAcquire()) {
                ex.getResponseHeaders().set("Retry-After", "2");
                sendError(ex, 503, "busy", api);
                return;
            }
            // The per-client check runs inside this try so the pool permit is released even when
            // the client slot is refused.
            try {
                if (!enterClient(perClient, client, perClientMax)) {
                    ex.getResponseHeaders().set("Retry-After", "2");
                    sendError(ex, 503, "busy", api);
                    return;
                }
                try {
                    dispatch(ex, route, path, rawQuery, client);
                } finally {
                    // Released in a finally so a handler that throws still frees the client's
                    // slot.
                    leaveClient(perClient, client);
                }
            } finally {
                pool.release();
            }
        } catch (BadRequest e) {
            safeError(ex, 400, e.getMessage());
        } catch (Exception e) {
            // Only `toString()` is logged, at debug level, and the client gets a fixed 500 text.
            CreateTickController.LOGGER.debug("Public logistics API error: {}", e.toString());
            safeError(ex, 500, "internal error");
        } finally {
            // Runs on every path, including after 304s and errors, so each exchange is always
            // closed.
            ex.close();
        }
    }

    /**
     * Fixed page and API paths match exactly; anything with a trailing slash or extra segment
     * falls to the patterns below and, failing those, returns null and a 404.
     */
    private static Route route(String path) {
        if (path == null) {
            return null;
        }
        switch (path) {
            case "/logistics":
                return Route.PAGE;
            case "/logistics/logistics.js":
                return Route.JS;
            case "/logistics/logistics.css":
                return Route.CSS;
            case "/logistics/logistics-mock.js":
                return Route.MOCK_JS;
            case "/logistics/logistics-en.js":
                return Route.EN_JS;
            case "/api/pub/networks":
                return Route.NETWORKS;
            case "/api/pub/icons":
                return Route.ICONS;
            case "/api/pub/names":
                return Route.NAMES;
            default:
                if (NET_PATH.matcher(path).matches()) {
                    return Route.NET;
                }
                if (FLOWS_PATH.matcher(path).matches()) {
                    return Route.FLOWS;
                }
                if (HISTORY_PATH.matcher(path).matches()) {
                    return Route.HISTORY;
                }
                // The cheap prefix test keeps the texture pattern from running on every other
                // unmatched path.
                if (path.startsWith("/api/pub/tex/") && TEX_PATH.matcher(path).matches()) {
                    return Route.TEX;
                }
                return null;
        }
    }

    /**
     * Each case calls one `serve*` method. The page is sent with `no-cache`, so the browser
     * revalidates by ETag and picks up newly versioned script URLs, while the four scripts and the
     * stylesheet get a cache time from `versionedCache`.
     */
    private static void dispatch(HttpExchange ex, Route route, String path, String rawQuery, String client)
            throws Exception {
        switch (route) {
            case PAGE:
                serveStatic(ex, "logistics.html", "text/html; charset=utf-8", "no-cache", true);
                break;
            case JS:
                serveStatic(ex, "logistics.js", "text/javascript; charset=utf-8",
                        versionedCache("logistics.js", rawQuery), false);
                break;
            case CSS:
                serveStatic(ex, "logistics.css", "text/css; charset=utf-8", versionedCache("logistics.css", rawQuery),
                        false);
                break;
            case MOCK_JS:
                serveStatic(ex, "logistics-mock.js", "text/javascript; charset=utf-8",
                        versionedCache("logistics-mock.js", rawQuery), false);
                break;
            case EN_JS:
                serveStatic(ex, "logistics-en.js", "text/javascript; charset=utf-8",
                        versionedCache("logistics-en.js", rawQuery), false);
                break;
            case NETWORKS:
                serveNetworks(ex);
                break;
            case NET:
                serveNetwork(ex, path, rawQuery, client);
                break;
            case FLOWS:
                serveFlows(ex, path, rawQuery, client);
                break;
            case HISTORY:
                serveHistory(ex, path, client);
                break;
            case ICONS:
                serveIcons(ex, rawQuery, client);
                break;
            case TEX:
                serveTexture(ex, path);
                break;
            case NAMES:
                serveNames(ex, rawQuery);
                break;
            default:
                break;
        }
    }

    /** Atomically takes a per-client slot ; false when the client already has {@code max} in flight. */
    private static boolean enterClient(ConcurrentHashMap<String, Integer> map, String client, int max) {
        boolean[] ok = {false};
        map.compute(client, (k, n) -> {
            int current = n == null ? 0 : n;
            if (current >= max) {
                return n;
            }
            ok[0] = true;
            return current + 1;
        });
        return ok[0];
    }

    private static void leaveClient(ConcurrentHashMap<String, Integer> map, String client) {
        // A count of 1 maps to null, which removes the key instead of storing 0.
        map.computeIfPresent(client, (k, n) -> n <= 1 ? null : Integer.valueOf(n - 1));
    }

    /** Rate-limit cost of an icons/names request : one token, plus one per 25 ids (by whole steps). */
    private static double iconCost(String rawQuery) {
        if (rawQuery == null) {
            return 1.0;
        }
        int commas = 0;
        for (int i = 0; i < rawQuery.length(); i++) {
            char c = rawQuery.charAt(i);
            if (c == ',') {
                commas++;
            } else if (c == '%' && rawQuery.regionMatches(true, i, "%2C", 0, 3)) {
                commas++;
            }
        }
        // `Math.min(...) / 25` is int division done before the addition, so fractions of a step
        // are dropped.
        return 1.0 + Math.min(MAX_ICON_IDS, commas + 1) / 25;
    }

    private static void serveNetworks(HttpExchange ex) throws IOException {
        // A disabled data source and a missing document both give a 503 with a five-second
        // `Retry-After`.
        if (!LogisticsPublicData.enabled()) {
            unavailable(ex);
            return;
        }
        LogisticsPublicData.Encoded doc = LogisticsPublicData.networks();
        if (doc == null) {
            unavailable(ex);
            return;
        }
        sendEncoded(ex, doc);
    }

    /**
     * Input is checked before the enabled flag, so a malformed request gets a 400 even while data
     * is off. `since` defaults to -1 when absent or empty.
     */
    private static void serveNetwork(HttpExchange ex, String path, String rawQuery, String client) throws IOException,
            BadRequest {
        Matcher m = NET_PATH.matcher(path);
        if (!m.matches()) {
            throw new BadRequest("bad id");
        }
        String id = m.group(1);
        Map<String, String> q = parseQuery(rawQuery);
        long since = -1L;
        String s = q.get("since");
        if (s != null && !s.isEmpty()) {
            // The pattern allows up to nineteen digits with a sign, so `9999999999999999999`
            // passes it but overflows `parseLong`; the catch turns that into the same 400.
            if (!SINCE.matcher(s).matches()) {
                throw new BadRequest("bad since");
            }
            try {
                since = Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new BadRequest("bad since");
            }
        }
        String expand = q.get("expand");
        // An empty `expand=` counts as absent rather than as a bad value.
        if (expand != null && expand.isEmpty()) {
            expand = null;
        }
        // Besides the length cap of 96, the value must look like `w:3:120:-64:40`: a non-negative
        // number, then three signed ones.
        if (expand != null && (expand.length() > 96 || !EXPAND.matcher(expand).matches())) {
            throw new BadRequest("bad expand");
        }
        if (!LogisticsPublicData.enabled()) {
            unavailable(ex);
            return;
        }
        LogisticsPublicData.Encoded doc = LogisticsPublicData.network(id, since, expand, client);
        // Set before the null check, so the view header is sent with the 404 too.
        ex.getResponseHeaders().set("X-CTC-View", LogisticsPublicData.viewHeader(id));
        if (doc == null) {
            setCommon(ex.getResponseHeaders());
            ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            // An unknown network gets a fixed JSON 404 that is not cached.
            sendBody(ex, 404, "{\"error\":\"unknown\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendEncoded(ex, doc);
    }

    /**
     * The cursor defaults to 0 when absent or empty. Unlike `sendEncoded`, this path sends no
     * ETag, and it sends gzip only when the raw body is at least `FLOWS_GZIP_MIN` bytes.
     */
    private static void serveFlows(HttpExchange ex, String path, String rawQuery, String client) throws IOException,
            BadRequest {
        Matcher m = FLOWS_PATH.matcher(path);
        if (!m.matches()) {
            throw new BadRequest("bad id");
        }
        String id = m.group(1);
        Map<String, String> q = parseQuery(rawQuery);
        long cursor = 0L;
        String c = q.get("cursor");
        if (c != null && !c.isEmpty()) {
            if (!CURSOR.matcher(c).matches()) {
                throw new BadRequest("bad cursor");
            }
            try {
                cursor = Long.parseLong(c);
            } catch (NumberFormatException e) {
                throw new BadRequest("bad cursor");
            }
        }
        if (!LogisticsPublicData.enabled()) {
            unavailable(ex);
            return;
        }
        LogisticsPublicData.Encoded doc = LogisticsPublicData.flows(id, cursor, client);
        Headers h = ex.getResponseHeaders();
        setCommon(h);
        h.set("Content-Type", JSON_TYPE);
        h.set("Cache-Control", "no-store");
        if (doc == null) {
            sendBody(ex, 404, "{\"error\":\"unknown\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // `Vary` is added only on the 200 path, since the body may be gzip or raw depending on
        // `Accept-Encoding`.
        h.set("Vary", "Accept-Encoding");
        // A null JSON body is sent as an empty 200 with no content.
        byte[] json = doc.json() != null ? doc.json() : new byte[0];
        if (doc.gzip() != null && json.length >= FLOWS_GZIP_MIN && acceptsGzip(ex)) {
            h.set("Content-Encoding", "gzip");
            sendBody(ex, 200, doc.gzip());
        } else {
            sendBody(ex, 200, json);
        }
    }

    /**
     * Takes no query; the id comes only from the path match.
     */
    private static void serveHistory(HttpExchange ex, String path, String client) throws IOException, BadRequest {
        Matcher m = HISTORY_PATH.matcher(path);
        if (!m.matches()) {
            throw new BadRequest("bad id");
        }
        String id = m.group(1);
        if (!LogisticsPublicData.enabled()) {
            unavailable(ex);
            return;
        }
        LogisticsPublicData.Encoded doc = LogisticsPublicData.history(id, client);
        if (doc == null) {
            setCommon(ex.getResponseHeaders());
            ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            sendBody(ex, 404, "{\"error\":\"unknown\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendEncoded(ex, doc);
    }

    private static void unavailable(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Retry-After", "5");
        sendError(ex, 503, "unavailable", true);
    }

    /**
     * Shared by networks, net and history. A usable ETag is set, and a matching `If-None-Match`
     * gets a bodyless 304. Otherwise the pre-built gzip body is sent when the client accepts gzip,
     * and the JSON bytes when it does not.
     */
    private static void sendEncoded(HttpExchange ex, LogisticsPublicData.Encoded doc) throws IOException {
        Headers h = ex.getResponseHeaders();
        setCommon(h);
        h.set("Content-Type", JSON_TYPE);
        h.set("Cache-Control", "no-store");
        h.set("Vary", "Accept-Encoding");
        // An ETag that cannot be made into a quoted printable token yields no `ETag` header and
        // skips the 304 check.
        String etag = normalizeEtag(doc.etag());
        if (etag != null) {
            h.set("ETag", etag);
            if (etagMatches(ex, etag)) {
                ex.sendResponseHeaders(304, -1L);
                return;
            }
        }
        if (doc.gzip() != null && acceptsGzip(ex)) {
            h.set("Content-Encoding", "gzip");
            sendBody(ex, 200, doc.gzip());
        } else {
            sendBody(ex, 200, doc.json() != null ? doc.json() : new byte[0]);
        }
    }

    /**
     * Adapts `AssetIndex` to the source interface that `ModelDescriptor.iconsBody` reads: `get`
     * describes an id and `build` fills in the full descriptor.
     */
    private static final ModelDescriptor.DescSource ICON_SOURCE = new ModelDescriptor.DescSource() {
        @Override
        public ModelDescriptor.Desc get(String id) throws Exception {
            return AssetIndex.describe(id);
        }

        @Override
        public void build(String id, ModelDescriptor.Desc d) throws Exception {
            AssetIndex.buildFull(id, d);
        }
    };

    /**
     * Needs a non-empty `ids` list. Ids failing `AssetIndex.ITEM_ID` are dropped without an error,
     * and repeats collapse in the order first seen. `m=1` asks for models. The ETag is a hash of
     * the uncompressed body, so it stays the same whether or not the reply is gzipped.
     */
    private static void serveIcons(HttpExchange ex, String rawQuery, String client) throws Exception {
        Map<String, String> q = parseQuery(rawQuery);
        String raw = q.get("ids");
        if (raw != null && !raw.isEmpty()) {
            // The -1 limit keeps trailing empty parts, so `a,b,` counts as three parts toward the
            // cap of 100.
            String[] parts = raw.split(",", -1);
            if (parts.length > MAX_ICON_IDS) {
                throw new BadRequest("too many ids (max 100)");
            }
            boolean models = "1".equals(q.get("m"));
            Set<String> ids = new LinkedHashSet<>();
            for (String p : parts) {
                String id = p.trim();
                if (AssetIndex.ITEM_ID.matcher(id).matches()) {
                    ids.add(id);
                }
            }
            ModelDescriptor.IconsBody built;
            try {
                built = ModelDescriptor.iconsBody(ids, ICON_SOURCE, models, MAX_ICONS_JSON_CHARS, MAX_COLD_BUILDS,
                        MAX_COLD_CHARS);
            } catch (AssetIndex.BusyException e) {
                ex.getResponseHeaders().set("Retry-After", "2");
                sendError(ex, 503, "indexing assets", true);
                return;
            }
            // Charge the body size and the cold builds after the fact.
            double extra = built.json().length() / ICONS_CHARS_PER_TOKEN + built.coldBuilds();
            LIMITER.charge(client, PublicRateLimiter.Kind.ASSET, extra);
            LIMITER.chargeGlobal(PublicRateLimiter.Kind.ASSET, extra);
            byte[] body = built.json().getBytes(StandardCharsets.UTF_8);
            Headers h = ex.getResponseHeaders();
            setCommon(h);
            h.set("Content-Type", JSON_TYPE);
            h.set("Cache-Control", "no-store");
            h.set("Vary", "Accept-Encoding");
            String etag = hashEtag(body);
            h.set("ETag", etag);
            if (etagMatches(ex, etag)) {
                ex.sendResponseHeaders(304, -1L);
                return;
            }
            // Bodies of 1024 bytes or less go out raw even to a gzip client.
            if (body.length > 1024 && acceptsGzip(ex)) {
                h.set("Content-Encoding", "gzip");
                body = gzip(body);
            }
            sendBody(ex, 200, body);
            return;
        }
        throw new BadRequest("missing ids");
    }

    /**
     * Same id rules as `serveIcons`. Any `lang` other than exactly `en`, absent included, asks
     * `ItemNameIndex` for French names. The result is cached for an hour rather than marked
     * `no-store`.
     */
    private static void serveNames(HttpExchange ex, String rawQuery) throws Exception {
        Map<String, String> q = parseQuery(rawQuery);
        String raw = q.get("ids");
        if (raw != null && !raw.isEmpty()) {
            String[] parts = raw.split(",", -1);
            if (parts.length > MAX_NAME_IDS) {
                throw new BadRequest("too many ids (max 100)");
            }
            boolean french = !"en".equals(q.get("lang"));
            Set<String> ids = new LinkedHashSet<>();
            for (String p : parts) {
                String id = p.trim();
                if (AssetIndex.ITEM_ID.matcher(id).matches()) {
                    ids.add(id);
                }
            }
            Map<String, String> names;
            try {
                names = ItemNameIndex.names(ids, french);
            } catch (AssetIndex.BusyException e) {
                ex.getResponseHeaders().set("Retry-After", "2");
                sendError(ex, 503, "indexing names", true);
                return;
            }
            byte[] body = GSON.toJson(names).getBytes(StandardCharsets.UTF_8);
            Headers h = ex.getResponseHeaders();
            setCommon(h);
            h.set("Content-Type", JSON_TYPE);
            h.set("Cache-Control", STATIC_CACHE);
            h.set("Vary", "Accept-Encoding");
            String etag = hashEtag(body);
            h.set("ETag", etag);
            if (etagMatches(ex, etag)) {
                ex.sendResponseHeaders(304, -1L);
                return;
            }
            if (body.length > 1024 && acceptsGzip(ex)) {
                h.set("Content-Encoding", "gzip");
                body = gzip(body);
            }
            sendBody(ex, 200, body);
            return;
        }
        throw new BadRequest("missing ids");
    }

    /**
     * The route was already matched, but the groups are needed. Namespace and path join with a
     * colon: `/api/pub/tex/minecraft/item/apple.png` looks up `minecraft:item/apple`.
     */
    private static void serveTexture(HttpExchange ex, String path) throws IOException {
        Matcher m = TEX_PATH.matcher(path);
        if (!m.matches()) {
            sendError(ex, 404, "not found", true);
            return;
        }
        AssetIndex.Texture tex;
        try {
            tex = AssetIndex.texture(m.group(1) + ":" + m.group(2));
        } catch (AssetIndex.BusyException e) {
            ex.getResponseHeaders().set("Retry-After", "2");
            sendError(ex, 503, "indexing assets", true);
            return;
        }
        if (tex == null) {
            sendError(ex, 404, "not found", true);
            return;
        }
        Headers h = ex.getResponseHeaders();
        setCommon(h);
        h.set("Content-Type", "image/png");
        h.set("Cache-Control", TEX_CACHE);
        // The texture's own ETag is sent as given, without `normalizeEtag`.
        h.set("ETag", tex.etag());
        if (etagMatches(ex, tex.etag())) {
            ex.sendResponseHeaders(304, -1L);
            return;
        }
        sendBody(ex, 200, tex.png());
    }

    /**
     * `gzip` is null for resources of 1024 bytes or less; `etag` hashes `raw` after any HTML
     * rewriting.
     */
    private record StaticRes(byte[] raw, byte[] gzip, String etag) {
    }

    /**
     * Plain `HashMap` keyed by resource name; every access holds its monitor.
     */
    private static final Map<String, StaticRes> STATIC = new HashMap<>();

    /**
     * The lock is held only for lookup and store, not for the read. Two threads missing at once
     * may both read and build; the later `put` replaces the earlier record, both built from the
     * same resource. A missing resource returns null and is not cached.
     */
    private static StaticRes loadStatic(String name) throws IOException {
        synchronized (STATIC) {
            StaticRes r = STATIC.get(name);
            if (r != null) {
                return r;
            }
        }
        byte[] raw = readResource(name);
        if (raw == null) {
            return null;
        }
        // The HTML gets its versioned script URLs before hashing, so its ETag changes whenever any
        // linked asset's token changes.
        if (name.endsWith(".html")) {
            raw = versionAssetUrls(raw);
        }
        StaticRes r = new StaticRes(raw, raw.length > 1024 ? gzip(raw) : null, hashEtag(raw));
        synchronized (STATIC) {
            STATIC.put(name, r);
        }
        return r;
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = PublicLogisticsApi.class.getResourceAsStream(RES_DIR + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /**
     * Cache of version tokens by resource name, guarded by its own monitor and cleared in
     * `shutdown`.
     */
    private static final Map<String, String> TOKENS = new HashMap<>();

    /** {@code <mod version>-<8 hex of the content hash>}, or 16 hex when the version is not URL-safe. */
    private static String assetToken(String name) throws IOException {
        synchronized (TOKENS) {
            String t = TOKENS.get(name);
            if (t != null) {
                return t;
            }
        }
        byte[] raw = readResource(name);
        if (raw == null) {
            return null;
        }
        String h = hashEtag(raw);
        String t = modVersion() + "-" + h.substring(1, 9);
        if (!VERSION_TOKEN.matcher(t).matches()) {
            t = h.substring(1, 17);
        }
        synchronized (TOKENS) {
            TOKENS.put(name, t);
        }
        return t;
    }

    /**
     * Any failure, or a missing container, yields "0" so token building still works.
     */
    private static String modVersion() {
        try {
            return ModList.get().getModContainerById("createtickcontroller")
                    .map(c -> c.getModInfo().getVersion().toString()).orElse("0");
        } catch (Throwable t) {
            return "0";
        }
    }

    /** Appends {@code ?v=<token>} to the page's script/style URLs so each build gets new URLs. */
    private static byte[] versionAssetUrls(byte[] html) throws IOException {
        String s = new String(html, StandardCharsets.UTF_8);
        String js = assetToken("logistics.js");
        String css = assetToken("logistics.css");
        String mock = assetToken("logistics-mock.js");
        String en = assetToken("logistics-en.js");
        if (js != null) {
            s = s.replace("src=\"/logistics/logistics.js\"", "src=\"/logistics/logistics.js?v=" + js + "\"");
        }
        if (css != null) {
            s = s.replace("href=\"/logistics/logistics.css\"", "href=\"/logistics/logistics.css?v=" + css + "\"");
        }
        if (mock != null) {
            s = s.replace("data-mock-src=\"/logistics/logistics-mock.js\"",
                    "data-mock-src=\"/logistics/logistics-mock.js?v=" + mock + "\"");
        }
        if (en != null) {
            s = s.replace("data-en-src=\"/logistics/logistics-en.js\"",
                    "data-en-src=\"/logistics/logistics-en.js?v=" + en + "\"");
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only a `v` equal to the current token earns the week-long immutable cache; a missing, stale
     * or unparsable `v` gets the one-hour cache, so old tokens are never cached long.
     */
    private static String versionedCache(String name, String rawQuery) {
        if (rawQuery != null && !rawQuery.isEmpty()) {
            try {
                String v = parseQuery(rawQuery).get("v");
                String t = v == null ? null : assetToken(name);
                return t != null && t.equals(v) ? VERSIONED_CACHE : STATIC_CACHE;
            } catch (BadRequest | IOException e) {
                return STATIC_CACHE;
            }
        }
        return STATIC_CACHE;
    }

    /**
     * The `html` flag adds the CSP header. The ETag and `Vary` are set before the 304 check so a
     * revalidation reply carries them too.
     */
    private static void serveStatic(HttpExchange ex, String name, String type, String cache, boolean html)
            throws IOException {
        StaticRes r = loadStatic(name);
        if (r == null) {
            sendError(ex, 404, "not found", false);
            return;
        }
        Headers h = ex.getResponseHeaders();
        setCommon(h);
        h.set("Content-Type", type);
        h.set("Cache-Control", cache);
        h.set("Vary", "Accept-Encoding");
        h.set("ETag", r.etag());
        if (html) {
            h.set("Content-Security-Policy", CSP);
        }
        if (etagMatches(ex, r.etag())) {
            ex.sendResponseHeaders(304, -1L);
            return;
        }
        if (r.gzip() != null && acceptsGzip(ex)) {
            h.set("Content-Encoding", "gzip");
            sendBody(ex, 200, r.gzip());
        } else {
            sendBody(ex, 200, r.raw());
        }
    }

    /** A client error answered with 400 ; no stack trace is captured. */
    private static final class BadRequest extends Exception {
        BadRequest(String message) {
            // The last `false` disables the stack trace and the one before it disables
            // suppression, so building one does not capture the call stack.
            super(message, null, false, false);
        }
    }

    /**
     * Applied to every body-bearing response; `send429` does not call it.
     */
    private static void setCommon(Headers h) {
        h.set("X-Content-Type-Options", "nosniff");
        h.set("Referrer-Policy", "no-referrer");
    }

    /**
     * Removes `ETag` and `Content-Encoding` that a handler may have set before failing, so an
     * error body is never sent as gzip or tied to a cache tag. The message is JSON-escaped by Gson
     * for API paths and sent as plain text for page paths.
     */
    private static void sendError(HttpExchange ex, int code, String message, boolean json) throws IOException {
        Headers h = ex.getResponseHeaders();
        setCommon(h);
        h.remove("ETag");
        h.remove("Content-Encoding");
        h.set("Cache-Control", "no-store");
        byte[] body;
        if (json) {
            h.set("Content-Type", JSON_TYPE);
            body = ("{\"error\":" + GSON.toJson(message) + "}").getBytes(StandardCharsets.UTF_8);
        } else {
            h.set("Content-Type", "text/plain; charset=utf-8");
            body = message.getBytes(StandardCharsets.UTF_8);
        }
        sendBody(ex, code, body);
    }

    /**
     * Sends only headers (length -1 means no body), with the wait in seconds in `Retry-After`.
     */
    private static void send429(HttpExchange ex, long retryAfter) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Retry-After", Long.toString(retryAfter));
        h.set("Cache-Control", "no-store");
        ex.sendResponseHeaders(429, -1L);
    }

    /**
     * The JSON-or-text choice is made again from the path because the caller in `handle` has no
     * `api` flag in scope. If headers already went out, sending fails, and that failure is
     * swallowed so `handle` still reaches `close`.
     */
    private static void safeError(HttpExchange ex, int code, String message) {
        try {
            String path = ex.getRequestURI().getRawPath();
            sendError(ex, code, message, path != null && path.startsWith("/api/pub/"));
        } catch (Exception e) {
        }
    }

    /**
     * An empty body is announced as -1, which the JDK server reads as no body; passing 0 would
     * mean chunked output instead.
     */
    private static void sendBody(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1L : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** True when {@code Accept-Encoding} lists gzip without {@code q=0}. */
    private static boolean acceptsGzip(HttpExchange ex) {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.length() <= 512) {
            for (String token : accept.split(",")) {
                String[] parts = token.trim().split(";");
                if (!"gzip".equalsIgnoreCase(parts[0].trim())) {
                    continue;
                }
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i].trim();
                    if (p.startsWith("q=") || p.startsWith("Q=")) {
                        try {
                            if (Double.parseDouble(p.substring(2)) <= 0.0) {
                                return false;
                            }
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Quotes a bare tag, so `abc` becomes `"abc"`, and leaves a quoted or `W/"..."` tag as is. A
     * result that fails `SAFE_ETAG` (for example one with an inner quote or over 128 chars)
     * returns null.
     */
    private static String normalizeEtag(String etag) {
        if (etag != null && !etag.isEmpty()) {
            String e = !etag.startsWith("\"") && !etag.startsWith("W/\"") ? "\"" + etag + "\"" : etag;
            return SAFE_ETAG.matcher(e).matches() ? e : null;
        }
        return null;
    }

    /** Weak comparison of {@code If-None-Match} against {@code etag} ; {@code *} matches anything. */
    private static boolean etagMatches(HttpExchange ex, String etag) {
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        if (inm != null && inm.length() <= 2048) {
            String strong = etag.startsWith("W/") ? etag.substring(2) : etag;
            for (String candidate : inm.split(",")) {
                String c = candidate.trim();
                if ("*".equals(c)) {
                    return true;
                }
                if (c.startsWith("W/")) {
                    c = c.substring(2);
                }
                if (c.equals(strong)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Quoted 32-hex ETag from the first 16 bytes of the SHA-256. */
    private static String hashEtag(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(34).append('"');
            for (int i = 0; i < 16; i++) {
                sb.append(Character.forDigit(hash[i] >> 4 & 0xf, 16)).append(Character.forDigit(hash[i] & 0xf, 16));
            }
            return sb.append('"').toString();
        } catch (Exception e) {
            // If SHA-256 cannot be obtained, the quoted hex of `Arrays.hashCode` is used instead.
            return "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"";
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        // The buffer starts at a quarter of the input, at least 64 bytes, and grows as needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(64, data.length / 4));
        // Closing the gzip stream writes the trailer, so the buffer is read only after the try
        // block ends.
        try (GZIPOutputStream gz = new GZIPOutputStream(buffer)) {
            gz.write(data);
        }
        return buffer.toByteArray();
    }

    /** Decodes only the known keys ; the first occurrence of a key wins. */
    private static Map<String, String> parseQuery(String raw) throws BadRequest {
        Map<String, String> out = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            try {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    // A pair with no `=` or with an empty key (`=x`) is skipped.
                    if (eq > 0) {
                        String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                        if ("since".equals(k) || "expand".equals(k) || "ids".equals(k) || "v".equals(k)
                                || "cursor".equals(k) || "m".equals(k) || "lang".equals(k)) {
                            out.putIfAbsent(k, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                        }
                    }
                }
                return out;
            } catch (IllegalArgumentException e) {
                throw new BadRequest("bad query");
            }
        }
        return out;
    }
}
