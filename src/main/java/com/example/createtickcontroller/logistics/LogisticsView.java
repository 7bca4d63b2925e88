/*
 * Coordinates the public logistics view across three kinds of thread. Web threads record polls
 * through page and viewed. While a page has polled within PAGE_MS, the server tick starts the
 * encoder and advances a LogisticsExtractor within a per-tick time budget, which publishes world
 * and knownIds. The encoder ranks viewed networks with rankDetailed, reads expand requests and
 * calls purgeViews, which shuts everything down once nobody is looking. Fields shared between
 * threads are volatile or concurrent maps; the extractor bookkeeping is touched only on the server
 * thread.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * State of the public logistics view, shared by the server thread (extraction), the encoder thread
 * and the web threads (page views). Work runs only while a page was open recently: the server tick
 * drives the extractor, which publishes {@link #world}; the encoder turns it into documents for the
 * networks ranked by {@link #rankDetailed}.
 */
public final class LogisticsView {
    private LogisticsView() {}

    /** The page counts as open this long after its last poll. */
    static final long PAGE_MS = 60_000L;
    /** A network counts as viewed this long after its last poll (the extractor uses the same 30 s). */
    static final long VIEW_MS = 30_000L;
    /** Networks encoded in detail at once (as many as flow rings and history rings). */
    static final int MAX_DETAILED = 16;
    /** Caps on the view records, so random ids or many clients cannot grow them without bound. */
    static final int MAX_VIEWS = 256;
    /**
     * Caps the clients kept per network; MAX_EXPANDS caps the expand requests kept per network.
     */
    static final int MAX_CLIENTS = 64;
    static final int MAX_EXPANDS = 16;

    /** Latest raw world published by the extractor; null until its first full pass. */
    static volatile LogisticsModel.RawWorld world = null;
    /**
     * Epoch ms that goes with world.
     */
    static volatile long worldMs = 0L;
    /** Ids of every network the last full pass saw. */
    static volatile Set<String> knownIds = Set.of();
    /** Routing candidate positions, from the encoder for the extractor. */
    static volatile Candidates candidates = null;
    /** Ids the encoder details, as published by {@link #rankDetailed}; never null. */
    static volatile List<String> detailed = List.of();
    /** Set after repeated failures: all view work stops until restart. */
    static volatile boolean broken = false;

    /** One network's viewers: last poll overall, per client, and requested gauge walls. */
    private static final class View {
        /**
         * Epoch ms of the last poll of this network by any client.
         */
        volatile long lastMs;
        /**
         * Maps each client key to the epoch ms of its last poll; expands holds wall keys mapped to
         * epoch ms in the same way.
         */
        final ConcurrentHashMap<String, Long> clients = new ConcurrentHashMap<>();
        final ConcurrentHashMap<String, Long> expands = new ConcurrentHashMap<>();
    }

    private static final ConcurrentHashMap<String, View> VIEWS = new ConcurrentHashMap<>();
    /**
     * Epoch ms of the last poll of any page. While it is 0, pageOpen answers false until the first
     * poll arrives.
     */
    private static volatile long lastPageMs = 0L;

    // Server thread only.
    private static LogisticsExtractor extractor = null;
    private static MinecraftServer extractorServer = null;
    private static boolean encoderStarted = false;
    /**
     * Counts consecutive extractor failures; any successful tick resets it to 0.
     */
    private static int failures = 0;

    // ---- page views (web threads) ---------------------------------------------------------------

    /** A poll of the page (directory or network): keeps the view work running. */
    static void page(long nowMs) {
        // Only the timestamp is recorded; no per-network record is created.
        lastPageMs = nowMs;
    }

    /** A poll of network {@code id} by {@code client}, with an optional gauge-wall expand request. */
    static void viewed(String id, String client, String expand, long nowMs) {
        lastPageMs = nowMs;
        View v = VIEWS.get(id);
        if (v == null) {
            // At the cap a new id gets no record at all, although the page still counts as open.
            // Ids already recorded keep updating.
            if (VIEWS.size() >= MAX_VIEWS) return;
            // computeIfAbsent stops two threads that poll the same new id from creating two
            // records.
            v = VIEWS.computeIfAbsent(id, k -> new View());
        }
        v.lastMs = nowMs;
        // A client that is already recorded is refreshed even at the cap; only new clients are
        // refused.
        if (client != null && (v.clients.size() < MAX_CLIENTS || v.clients.containsKey(client))) {
            v.clients.put(client, nowMs);
        }
        if (expand != null && (v.expands.size() < MAX_EXPANDS || v.expands.containsKey(expand))) {
            v.expands.put(expand, nowMs);
        }
    }

    /** Whether {@code client} polled network {@code id} within {@link #VIEW_MS}. */
    static boolean viewing(String id, String client, long nowMs) {
        View v = VIEWS.get(id);
        Long t = v == null || client == null ? null : v.clients.get(client);
        // For example, a last poll at 100000 ms and now at 130000 ms gives 30000, which still
        // counts as viewing; one millisecond later it no longer does.
        return t != null && nowMs - t <= VIEW_MS;
    }

    static boolean pageOpen(long nowMs) {
        // The bound is inclusive: exactly PAGE_MS after the last poll, the page still counts as
        // open.
        return nowMs - lastPageMs <= PAGE_MS;
    }

    /** Epoch ms of the last poll of network {@code id}; 0 when never viewed. */
    static long lastViewOf(String id) {
        View v = VIEWS.get(id);
        return v == null ? 0L : v.lastMs;
    }

    /**
     * Drops stale views, clients and expand requests. With no page open any more, stops the encoder
     * (this may be the encoder thread itself) and resets the world so the next visit starts fresh.
     */
    static void purgeViews(long nowMs) {
        for (Map.Entry<String, View> e : VIEWS.entrySet()) {
            View v = e.getValue();
            // Clients expire after VIEW_MS, and expand requests after the encoder's
            // EXPAND_KEEP_MS.
            v.clients.values().removeIf(t -> nowMs - t > VIEW_MS);
            v.expands.values().removeIf(t -> nowMs - t > LogisticsEncoder.EXPAND_KEEP_MS);
            // The two-argument remove only drops this exact instance, so a fresh record created by
            // a concurrent poll under the same key survives.
            if (nowMs - v.lastMs > VIEW_MS) VIEWS.remove(e.getKey(), v);
        }
        // Both conditions are needed, because a page polled without any network view still keeps
        // the directory work running.
        if (VIEWS.isEmpty() && !pageOpen(nowMs)) {
            LogisticsEncoder.stop();
            // Clearing world makes the next visit wait for a fresh extractor pass instead of
            // serving old data.
            world = null;
            detailed = List.of();
        }
    }

    /**
     * Ids to encode in detail: networks viewed within {@link #VIEW_MS}, most viewers first, then most
     * recent, at most {@link #MAX_DETAILED}. Also published into {@link #detailed} for the extractor.
     */
    static List<String> rankDetailed(long nowMs) {
        List<Map.Entry<String, View>> live = new ArrayList<>();
        for (Map.Entry<String, View> e : VIEWS.entrySet()) {
            if (nowMs - e.getValue().lastMs <= VIEW_MS) live.add(e);
        }
        // For example, A with 3 clients, B with 1 client last polled at 5000, and C with 1 client
        // last polled at 9000 rank as A, C, B.
        live.sort(Comparator.<Map.Entry<String, View>>comparingInt(e -> -e.getValue().clients.size())
                .thenComparingLong(e -> -e.getValue().lastMs));
        List<String> out = new ArrayList<>(Math.min(live.size(), MAX_DETAILED));
        for (int i = 0; i < live.size() && i < MAX_DETAILED; i++) out.add(live.get(i).getKey());
        // Published as an immutable copy, so readers of detailed never see it change underneath
        // them.
        List<String> pub = List.copyOf(out);
        detailed = pub;
        return pub;
    }

    /** Gauge walls ({@code w:n:x:y:z}) requested for {@code id} within {@code keepMs}, newest first. */
    static List<String> expandRequests(String id, long nowMs, long keepMs, int max) {
        View v = VIEWS.get(id);
        if (v == null || v.expands.isEmpty()) return List.of();
        List<Map.Entry<String, Long>> l = new ArrayList<>();
        for (Map.Entry<String, Long> e : v.expands.entrySet()) {
            if (nowMs - e.getValue() <= keepMs) l.add(e);
        }
        // Newest first: larger timestamps sort ahead of smaller ones.
        l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<String> out = new ArrayList<>(Math.min(l.size(), max));
        for (int i = 0; i < l.size() && i < max; i++) out.add(l.get(i).getKey());
        return out;
    }

    // ---- server thread ---------------------------------------------------------------------------

    /** Every server tick ({@code server} may be null). */
    public static void serverTick(MinecraftServer server) {
        // When the view is disabled or broken, the extractor and encoder are shut down, but flows
        // are still ticked so they can clear themselves.
        if (!TickControllerConfig.logisticsViewEnabled || broken) {
            stopWork();
            // Flows clear themselves when the view is off or broken, without using the server.
            LogisticsFlows.serverTick(server);
            return;
        }
        if (server == null) return;
        LogisticsFlows.serverTick(server);
        long nowMs = System.currentTimeMillis();
        // With no recent poll nothing is extracted, but the extractor object is kept for when a
        // page comes back.
        if (!pageOpen(nowMs)) return;
        LogisticsAccess.selfTest();
        // Called on every active tick; encoderStarted records that stopWork has something to stop.
        LogisticsEncoder.ensureStarted();
        encoderStarted = true;
        if (TickControllerConfig.logisticsViewTouchProfiler) TickProfiler.touch();
        // A new extractor is built when there is none (the first tick, or after a failure) or when
        // the server object has changed.
        if (extractor == null || extractorServer != server) {
            // A new server (another world) must not mix with the previous one's state.
            if (extractorServer != null && extractorServer != server) {
                LogisticsEncoder.dropState();
                world = null;
                knownIds = Set.of();
            }
            extractor = new LogisticsExtractor(server);
            extractorServer = server;
        }
        try {
            // The deadline is now plus the configured budget converted from microseconds, so a
            // 2000 us budget ends this tick's work 2,000,000 ns later. The last argument is true
            // while any network is ranked for detail.
            extractor.tick(System.nanoTime() + TickControllerConfig.logisticsViewBudgetUs * 1000L, nowMs,
                    !detailed.isEmpty());
            failures = 0;
        } catch (RuntimeException e) {
            // The next tick starts over with a fresh extractor; three failures in a row stop the view.
            extractor = null;
            // Failures on three consecutive ticks set broken; a success in between resets the
            // count to 0.
            if (++failures >= 3) {
                broken = true;
                CreateTickController.LOGGER.warn(
                        "[CTC] Logistics view disabled until restart: the extractor failed {} times in a row", failures, e);
            }
        }
    }

    private static void stopWork() {
        // This runs every tick while the view is off, so the stop call is skipped when nothing was
        // started.
        if (encoderStarted || extractor != null) {
            LogisticsEncoder.stop();
            encoderStarted = false;
            extractor = null;
            extractorServer = null;
        }
    }

    /** Server stopping: stop the encoder, clear flows and views, reset the shared fields. */
    public static void clear() {
        LogisticsEncoder.stop();
        LogisticsFlows.clear();
        encoderStarted = false;
        extractor = null;
        extractorServer = null;
        failures = 0;
        VIEWS.clear();
        lastPageMs = 0L;
        world = null;
        worldMs = 0L;
        knownIds = Set.of();
        candidates = null;
        detailed = List.of();
        // A new server start is a restart: the view may run again.
        broken = false;
    }
}
