/*
 * Runs one background thread that turns the latest world snapshot, the profiler position snapshot
 * and the probe windows into pre-encoded JSON for a logistics view. Each cycle re-evaluates only
 * the networks whose inputs changed or aged past REEVAL_MS, rebuilds the directory when
 * evaluations or the detailed set change, and lets one NetDoc per network diff its fragments and
 * stamp changed ones with a revision from the shared counter. Other threads read the results
 * through `directory`, DOCS and await; immutable NetEncoded generations are swapped in whole, and
 * PUBLISHED is notified after each cycle. A failing cycle resets all incremental state, clears the
 * output and backs off, and MAX_FAILURES failures in a row retire the encoder.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonWriter;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;

/**
 * Background encoder thread: evaluates the logistics networks and publishes a
 * compact directory plus per-network JSON documents (full, empty and delta
 * forms, and expanded gauge-wall views) as pre-encoded bytes.
 *
 * Every published fragment carries a revision taken from one increasing
 * counter, so a delta since version v contains exactly the fragments whose
 * revision is greater than v, plus the keys removed since then.
 *
 * Node and group bodies are compared without their cost fields; costs travel
 * in a separate per-network `costs` section that is republished at most every
 * 10 s and only on a significant change.
 */
final class LogisticsEncoder implements Runnable {
    // ------------------------------------------------------------------
    // thresholds

    /** Document versions kept per network for deltas. */
    static final int HISTORY = 10;
    /** Expanded gauge walls kept per network and how long a request keeps one. */
    static final int MAX_EXPANDED_PER_NET = 4;
    /**
     * Passed with MAX_EXPANDED_PER_NET to LogisticsView.expandRequests in updateExpanded, which
     * decides which walls each network currently expands.
     */
    static final long EXPAND_KEEP_MS = 30_000;
    /** Cached delta documents per network. */
    static final int DELTA_CACHE = 10;
    /** Re-evaluate a network at least this often even when its inputs are unchanged. */
    static final long REEVAL_MS = 5_000;
    /** Networks leaving the detailed set stay cached this long. */
    static final long GRACE_MS = 60_000;
    /** At most this many such cached networks are kept. */
    static final int MAX_GRACE = 8;
    /** After a failure: pause the encoder for this long; 3 consecutive → disable. */
    static final long FAIL_BACKOFF_MS = 10_000;
    /**
     * run() only backs off while consecutiveFailures is below this value; the third failure in a
     * row sets LogisticsView.broken and retires the encoder for good.
     */
    static final int MAX_FAILURES = 3;
    /** Minimum interval and significance thresholds for republishing costs. */
    static final long COSTS_MIN_MS = 10_000;
    /**
     * Both limits must be exceeded: old 2.0 to new 2.6 moves by 0.6, which is above 0.5 and above
     * 0.2 (10 % of 2.0), so it is significant; old 10.0 to new 10.6 is not, because 0.6 is below
     * 1.0.
     */
    static final double COSTS_REL = 0.10;
    /**
     * The absolute floor keeps tiny costs from flapping: 0.1 to 0.3 is a 200 % change but only 0.2
     * us, so it is ignored.
     */
    static final double COSTS_ABS_US = 0.5;

    // ------------------------------------------------------------------
    // published output

    /** Compact directory of all networks. */
    static volatile LogisticsPublicData.Encoded directory = null;
    /**
     * Network id to its latest published generation; written only while current(), pruned to the
     * keys of `docs` each cycle, and read by await.
     */
    static final ConcurrentHashMap<String, NetEncoded> DOCS = new ConcurrentHashMap<>();
    /** Display names per network id (duplicates suffixed " #n", computed in encodeDirectory);
     *  used by nodeBody for foreign gate names. */
    private static volatile Map<String, String> NET_NAMES = Map.of();
    /** Notified after every publish so waiters can re-check. */
    static final Object PUBLISHED = new Object();

    /**
     * The live encoder or null; changed only under the class lock (ensureStarted, stop, retire)
     * but read without it by wake, dropState, await and current().
     */
    private static volatile LogisticsEncoder instance = null;

    /**
     * Used for string escaping in str, number text in jsonNum and evidence serialization;
     * serializeNulls and no HTML escaping match the settings writer() gives each JsonWriter.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // ------------------------------------------------------------------
    // instance + lifecycle

    private final Thread thread;
    /**
     * Cleared from another thread by stop() or by run() itself after too many failures; volatile
     * so the loop and current() see it.
     */
    private volatile boolean running = true;
    /**
     * Monitor for `signalled`, so a wake() that arrives while a cycle is running is remembered and
     * the next wait is skipped.
     */
    private final Object signal = new Object();
    private boolean signalled = false;
    /**
     * Set from any thread by dropState and consumed at the start of cycle(), so the reset itself
     * happens on the encoder thread that owns the state.
     */
    private volatile boolean dropRequested = false;
    /**
     * Touched only on the encoder thread; reset to zero by any successful cycle.
     */
    private int consecutiveFailures = 0;
    /**
     * Limits the stack-trace log to the first failure of this encoder instance; it is never reset.
     */
    private boolean failureLogged = false;
    private long backoffUntilNanos = 0;
    /**
     * Random per-instance token put into every etag, so two encoder runs never hand out the same
     * etag even if their versions collide.
     */
    private final String nonce;

    /** Inputs seen in the last cycle, to tell what changed. */
    private LogisticsModel.RawWorld lastWorld = null;
    /**
     * The last inputs are compared by reference, so a new snapshot object counts as a change even
     * when its contents are equal.
     */
    private List<TickProfiler.PosSnap> lastPs = null;
    private java.util.List<LogisticsProbe.Window> lastWin = null;
    private long lastPosHash = 0;

    /**
     * Dimension name to packed BlockPos to microseconds per tick; rebuilt by rebuildCosts and read
     * through the CostLookup in cycle, where an unknown position yields the map's default 0.0.
     */
    private final HashMap<String, Long2DoubleOpenHashMap> costs = new HashMap<>();
    /** network uuid -> latest evaluation */
    private final HashMap<UUID, LogisticsEval.NetEval> evals = new HashMap<>();
    /**
     * Network id to its NetDoc; holds the detailed networks plus grace entries that left the
     * detailed set.
     */
    private final HashMap<String, NetDoc> docs = new HashMap<>();

    /** increasing revision source, seeded from the clock so restarts do not
     *  reuse a revision. */
    private long counter;
    /**
     * Starts at the same clock-based value as `counter` but advances on its own, once per changed
     * directory body.
     */
    private long dirVersion;
    /**
     * The last directory networks array; an identical new body reuses the current directory and
     * its version.
     */
    private String dirBody = null;
    /**
     * The detailed set of the previous cycle; comparing it as a set ignores changes in ranking
     * order.
     */
    private Set<String> lastDetailed = Set.of();

    /**
     * Change history, ticked at the end of each cycle after all document updates.
     */
    private final LogisticsHistory history = new LogisticsHistory();
    /** flow attribution state, claimed while this encoder runs */
    private final LogisticsFlows.AttrState flowAttr = new LogisticsFlows.AttrState();

    /**
     * The private constructor only prepares state; ensureStarted is the single place that creates
     * and starts an instance.
     */
    private LogisticsEncoder() {
        // The mask keeps the low 42 bits of the clock and the shift leaves room for 256 revisions
        // per elapsed millisecond before a later start overtakes this one; the result stays below
        // 2^50.
        long base = (System.currentTimeMillis() & 0x3_FF_FFFF_FFFFL) << 8;
        this.counter = base;
        this.dirVersion = base;
        // Setting bit 28 makes the hex form always eight digits: a negative int prints eight
        // digits anyway and a non-negative one is at least 0x10000000.
        this.nonce = Integer.toHexString(new SecureRandom().nextInt() | 0x1000_0000);
        // Daemon, so the encoder never keeps the JVM alive, and one step below normal priority so
        // it yields to game threads.
        this.thread = new Thread(this, "CTC-Logistics-Encode");
        thread.setDaemon(true);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
    }

    /** Start the encoder thread iff none runs. Racing startup creates only one. */
    static synchronized void ensureStarted() {
        // Synchronized with stop and retire, so two concurrent callers cannot both see null and
        // start two threads.
        if (instance != null) return;
        // Assigned before the thread starts, so the thread's first current() check already sees
        // itself as the instance.
        instance = new LogisticsEncoder();
        // The flow-attribution state is claimed before the first cycle can call publishAttribution
        // with it.
        LogisticsFlows.claimAttribution(instance.flowAttr);
        instance.thread.start();
    }

    /** Stop the running encoder (if any) and clear all published output.
     *  Joins briefly and clears again, since a draining cycle may still have
     *  published after the first clear. */
    static synchronized void stop() {
        // Clearing `instance` first makes current() false at once, so a cycle still running stops
        // publishing at its next check.
        LogisticsEncoder e = instance;
        instance = null;
        if (e != null) {
            e.running = false;
            // The interrupt breaks the one-second wait in run(); with running false the loop
            // exits.
            e.thread.interrupt();
            LogisticsFlows.releaseAttribution(e.flowAttr);
        }
        clearPublished();
        // The encoder thread must not join itself, since that would just wait out the 200 ms
        // timeout.
        if (e != null && Thread.currentThread() != e.thread) {
            try {
                // Bounded join: a cycle busy in evaluation may take longer, and stop() does not
                // wait for it beyond this.
                e.thread.join(200);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            clearPublished(); // a draining cycle may have published after the first clear
        }
    }

    /**
     * Both checks are needed: `instance == this` fails once a newer encoder replaced this one,
     * `running` fails once this one was stopped.
     */
    private boolean current() { return instance == this && running; }

    /** Mark this run dead and free its claims (identity-guarded). */
    private static synchronized void retire(LogisticsEncoder e) {
        // Identity guard so a run that retires late never clears a newer instance started in the
        // meantime.
        if (instance == e) instance = null;
        LogisticsFlows.releaseAttribution(e.flowAttr);
    }

    /**
     * Drop the committed state on the encoder thread (the next cycle rebuilds
     * it) and clear published output now.
     */
    static void dropState() {
        // Read once into a local, since `instance` may change concurrently; without an encoder
        // only the published output is cleared.
        LogisticsEncoder e = instance;
        if (e != null) {
            e.dropRequested = true;
            wake();
        }
        // Published output is cleared immediately, while the encoder's own state is reset later on
        // its own thread.
        clearPublished();
    }

    /** Clear all published output and wake waiters. */
    private static void clearPublished() {
        // Readers that grabbed a NetEncoded before this keep their immutable copy; new readers see
        // nothing until the next publish.
        directory = null;
        DOCS.clear();
        LogisticsHistory.PUBLISHED.clear();
        // Waiters in await wake up, see the missing entry and either keep waiting or give up when
        // the encoder is gone.
        synchronized (PUBLISHED) {
            PUBLISHED.notifyAll();
        }
    }

    /**
     * No-op without an encoder; otherwise sets the flag under the monitor so a wake between waits
     * is not lost.
     */
    static void wake() {
        LogisticsEncoder e = instance;
        if (e == null) return;
        synchronized (e.signal) {
            e.signalled = true;
            e.signal.notifyAll();
        }
    }

    /**
     * Wait until the given network's published doc contains the requested wall
     * (up to `ms`), waking on every publish via PUBLISHED. Returns the current
     * (possibly non-expanded or null) entry on timeout.
     */
    static NetEncoded await(String id, String wall, long ms) {
        // The deadline is kept in nanoTime, which is immune to wall-clock changes.
        long end = System.nanoTime() + ms * 1_000_000L;
        synchronized (PUBLISHED) {
            while (true) {
                NetEncoded ne = DOCS.get(id);
                // A null wall means any published entry will do; otherwise the entry must already
                // hold that expanded wall.
                if (ne != null && (wall == null || ne.expanded().containsKey(wall))) return ne;
                long left = end - System.nanoTime();
                // Without an encoder nothing will be published again, so waiting longer is
                // pointless.
                if (left <= 0 || instance == null) return ne;
                try {
                    // PUBLISHED.wait releases the monitor so a cycle can notify; the minimum of 1
                    // ms matters because wait(0) would block with no timeout, for example when
                    // 400,000 ns remain.
                    PUBLISHED.wait(Math.max(1, left / 1_000_000L));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored and the freshest entry, possibly null, is
                    // returned.
                    return DOCS.get(id);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // main loop

    @Override
    public void run() {
        // Each pass waits for a signal or at most one second, so the cycle also runs periodically
        // for purging and REEVAL_MS refreshes.
        while (running) {
            // Wake on the signal, at least once per second.
            try {
                synchronized (signal) {
                    // A wake() that set the flag before this check skips the wait; the flag is
                    // cleared whether the wait ended by signal or timeout.
                    if (!signalled) signal.wait(1_000);
                    signalled = false;
                }
            } catch (InterruptedException ie) {
                // An interrupt while still running, which stop() does not cause, just falls
                // through to a normal cycle.
                if (!running) break;
            }
            if (!running) break;
            // During backoff the loop keeps waking about once a second but runs no cycle; signals
            // received meanwhile are consumed.
            if (backoffUntilNanos != 0 && System.nanoTime() < backoffUntilNanos) continue;
            backoffUntilNanos = 0;

            try {
                cycle();
                // Any successful cycle resets the failure streak, so only consecutive failures
                // count towards MAX_FAILURES.
                consecutiveFailures = 0;
            } catch (Throwable t) {
                consecutiveFailures++;
                if (!failureLogged) {
                    failureLogged = true;
                    CreateTickController.LOGGER.error("[CTC] Logistics view encoder error (backing off 10 s)", t);
                }
                // reset the whole incremental state & stop publishing
                resetState();
                // Output built from partially updated state is withdrawn rather than left stale.
                clearPublished();
                if (consecutiveFailures < MAX_FAILURES) {
                    // With 10 s of backoff the third consecutive failure comes at the earliest
                    // about 20 s after the first.
                    backoffUntilNanos = System.nanoTime() + FAIL_BACKOFF_MS * 1_000_000L;
                    continue;
                }
                CreateTickController.LOGGER.warn(
                        "[CTC] Logistics view disabled until restart: the encoder failed {} times in a row (last: {})",
                        consecutiveFailures, t.toString());
                // Marks the view as unusable for other code; nothing in this class clears the
                // flag.
                LogisticsView.broken = true;
                running = false; // this run is dead; stay idle until restart
                // retire, not stop, so the published output already cleared above stays cleared
                // and only this run's claim is released.
                retire(this);    // free the flow-attribution claim
                return;
            }
        }
    }

    /**
     * `counter` and `dirVersion` are deliberately left alone, so revisions keep increasing across
     * resets and old client versions fall outside every history and receive full documents.
     */
    private void resetState() {
        lastWorld = null;
        lastPs = null;
        lastWin = null;
        lastPosHash = 0;
        costs.clear();
        evals.clear();
        docs.clear();
        dirBody = null;
        lastDetailed = Set.of();
        history.clear();
        // The attribution state is reset in place, since the same object stays claimed for this
        // encoder.
        flowAttr.reset();
    }

    private void cycle() {
        // Publishing is gated on current() so a stopped run never writes
        // into a newer run's output.
        if (!current()) return;
        // Handled here rather than in dropState so the reset happens on the thread that owns the
        // state.
        if (dropRequested) {
            dropRequested = false;
            resetState();
            clearPublished();
        }
        long nowMs = System.currentTimeMillis();
        // Purging runs every cycle, even without a world snapshot, and may call back into code
        // that stops the encoder.
        LogisticsView.purgeViews(nowMs);
        if (!current()) return; // this run ended while purging
        // The ranked list keeps its order for document building, while a set copy of it is used
        // for membership tests.
        List<String> detailedList = LogisticsView.rankDetailed(nowMs);
        LogisticsModel.RawWorld w = LogisticsView.world;
        List<TickProfiler.PosSnap> ps = TickProfiler.posSnapshot;
        java.util.List<LogisticsProbe.Window> win = LogisticsProbe.windows;

        // The routing candidates are refreshed even without a world snapshot;
        // an unchanged profiler snapshot keeps this idle.
        if (ps != lastPs) LogisticsView.candidates = candidates(ps);

        // Without a world snapshot only the candidates are refreshed; remembering `ps` keeps them
        // from being rebuilt next cycle, and lastWorld is kept so the next snapshot still counts
        // as changed.
        if (w == null) {
            lastPs = ps;
            return;
        }

        // World change is by identity: a new RawWorld object always triggers a hash check and
        // directory pruning.
        boolean worldChanged = (w != lastWorld);
        boolean costChanged = false;
        if (worldChanged || ps != lastPs) {
            // The position hash is computed only when the world or profiler snapshot changed, and
            // costs are rebuilt only when the profiler snapshot is new or the node positions
            // actually moved.
            long h = positionsHash(w);
            if (ps != lastPs || h != lastPosHash) {
                rebuildCosts(w, ps);
                lastPosHash = h;
                costChanged = true;
            }
        }
        // Probe windows feed every evaluation, so a new window list forces all networks to be
        // re-evaluated.
        boolean winChanged = (win != lastWin);
        lastWorld = w;
        lastPs = ps;
        lastWin = win;

        // ---------- evaluate networks ----------
        boolean anyEval = false;
        // Unknown dimensions and positions both cost 0.0, so a network without profiler data still
        // evaluates.
        LogisticsEval.CostLookup cl = (dim, pos) -> {
            Long2DoubleOpenHashMap m = costs.get(dim);
            return m == null ? 0.0 : m.get(pos);
        };
        // Each network is re-evaluated when it is new, its raw data object changed, costs or
        // windows changed, or its evaluation is at least REEVAL_MS old; the old evaluation is
        // passed to build for reuse.
        for (LogisticsModel.RawNet rn : w.nets().values()) {
            LogisticsEval.NetEval ev = evals.get(rn.meta().uuid());
            boolean need = ev == null || ev.raw != rn || costChanged || winChanged
                    || nowMs - ev.builtMs >= REEVAL_MS;
            if (need) {
                evals.put(rn.meta().uuid(), LogisticsEval.build(rn, w, win, cl, ev));
                anyEval = true;
            }
        }
        // The size comparison is a cheap shortcut; a changed world is always pruned, since
        // networks may be replaced one for one.
        if (evals.size() != w.nets().size() || worldChanged) {
            int before = evals.size();
            evals.keySet().retainAll(w.nets().keySet());
            // Removing a vanished network also counts as an evaluation change so the directory
            // drops it.
            anyEval |= evals.size() != before;
        }

        // Runs after all evaluations of this cycle, with the pruned set.
        LogisticsFlows.publishAttribution(flowAttr, w, evals.values());

        // ---------- directory / detailed set ----------
        Set<String> detailed = new HashSet<>(detailedList);
        // Compared as sets, so a re-ranking with the same members does not rebuild the directory.
        boolean detailedChanged = !detailed.equals(lastDetailed);
        lastDetailed = detailed;
        // Checked before touching `directory`, so a stopped run never overwrites a newer run's
        // directory.
        if (!current()) return;
        // A null directory, for example after clearPublished, forces a rebuild even if nothing
        // else changed.
        if (anyEval || detailedChanged || directory == null) {
            encodeDirectory(w, detailed);
        }

        // ---------- networks ----------
        HashMap<String, LogisticsEval.NetEval> byId = new HashMap<>();
        // Evaluations are keyed by uuid while documents and the detailed list use the string id,
        // so this index bridges the two.
        for (LogisticsEval.NetEval ev : evals.values()) byId.put(ev.id(), ev);

        for (String id : detailedList) {
            LogisticsEval.NetEval ev = byId.get(id);
            // A detailed id without an evaluation, such as a network that just vanished, gets no
            // document.
            if (ev == null) continue;
            NetDoc d = docs.get(id);
            if (d == null) {
                d = new NetDoc(id);
                docs.put(id, d);
            }
            // A grace entry coming back lost its expanded views, so it is republished even if its
            // document did not change.
            boolean wasEvicted = d.evictedAt != 0;
            d.evictedAt = 0;
            // update must run before updateExpanded, which needs the committed `full` document and
            // the new version to decide what to rebuild.
            boolean changed = d.update(ev, nowMs);
            boolean expChanged = d.updateExpanded(ev, nowMs);
            // Missing from DOCS, for example after clearPublished, also forces a republish of an
            // unchanged generation.
            if (changed || expChanged || wasEvicted || !DOCS.containsKey(id)) {
                if (!current()) continue;
                DOCS.put(id, d.published());
            }
        }
        // networks no longer in the detailed set stay as grace entries for a
        // while; their expanded views are dropped first. Networks that no
        // longer exist are removed at once.
        ArrayList<NetDoc> grace = new ArrayList<>();
        // Iterator removal keeps the map consistent while grace entries expire in the same pass.
        for (Iterator<Map.Entry<String, NetDoc>> it = docs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, NetDoc> e = it.next();
            NetDoc d = e.getValue();
            // Entries that are still detailed and still exist were handled in the loop above.
            if (detailed.contains(e.getKey()) && byId.containsKey(e.getKey())) continue;
            // A network that no longer exists is dropped without grace; its DOCS entry goes at the
            // retainAll below.
            if (!byId.containsKey(e.getKey())) { it.remove(); continue; } // destroyed
            // The first cycle outside the detailed set starts the grace timer; later cycles only
            // check its age.
            if (d.evictedAt == 0) {
                d.evictedAt = nowMs;
                if (!d.expanded.isEmpty()) { // drop the expanded views first
                    d.expanded.clear();
                    d.expandedFor.clear();
                    // Republished without expanded views, but only once a document has been built,
                    // since published() needs `full`.
                    if (d.full != null && current()) DOCS.put(d.id, d.published());
                }
            }
            // With GRACE_MS at 60 s, an entry evicted at 1,000 ms is dropped by the first cycle
            // after 61,000 ms.
            if (nowMs - d.evictedAt > GRACE_MS) { it.remove(); continue; }
            grace.add(d);
        }
        // Over the cap the oldest evictions go first: with 10 grace entries the two with the
        // smallest evictedAt are removed, and retainAll below unpublishes them.
        if (grace.size() > MAX_GRACE) {
            grace.sort((a, b) -> Long.compare(a.evictedAt, b.evictedAt));
            for (int i = 0; i < grace.size() - MAX_GRACE; i++) docs.remove(grace.get(i).id);
        }
        // unpublish networks that are no longer tracked
        if (!current()) return;
        // DOCS follows `docs` exactly, so any network removed from `docs` this cycle is
        // unpublished here.
        DOCS.keySet().retainAll(docs.keySet());

        // ---------- change history (after all document updates) ----------
        history.tick(nowMs, detailedList, byId);

        // One notify per cycle lets await re-check after all documents of the cycle are in place.
        synchronized (PUBLISHED) {
            PUBLISHED.notifyAll();
        }
    }

    /**
     * Positions of these types go into list index 0 of candidates; the PORT_TYPES below go into
     * index 1.
     */
    private static final Set<String> CANDIDATE_TYPES = Set.of(
            "FactoryPanelBlockEntity",
            "StockTickerBlockEntity",
            "RedstoneRequesterBlockEntity",
            "TableClothBlockEntity");
    private static final Set<String> PORT_TYPES = Set.of(
            "FrogportBlockEntity",
            "PostboxBlockEntity");

    /** Extract the routing candidate positions without retaining any BlockEntity. */
    private static Candidates candidates(List<TickProfiler.PosSnap> ps) {
        // Null, not an empty Candidates, when there is no profiler data at all.
        if (ps == null || ps.isEmpty()) return null;
        // A LinkedHashMap keeps dimensions in the order they first appear in the snapshot.
        LinkedHashMap<String, LongArrayList[]> by = new LinkedHashMap<>();
        for (TickProfiler.PosSnap s : ps) {
            int which = CANDIDATE_TYPES.contains(s.type()) ? 0
                    : PORT_TYPES.contains(s.type()) ? 1 : -1;
            // Snapshots of other block entity types are ignored.
            if (which < 0) continue;
            by.computeIfAbsent(s.dim(), k -> new LongArrayList[] { new LongArrayList(), new LongArrayList() })
                    [which].add(BlockPos.asLong(s.x(), s.y(), s.z()));
        }
        // Three parallel lists: index i of `pos` and `ports` belongs to the dimension at index i
        // of `dims`.
        java.util.ArrayList<String> dims = new java.util.ArrayList<>(by.size());
        java.util.ArrayList<long[]> pos = new java.util.ArrayList<>(by.size());
        java.util.ArrayList<long[]> ports = new java.util.ArrayList<>(by.size());
        for (var e : by.entrySet()) {
            dims.add(e.getKey());
            pos.add(e.getValue()[0].toLongArray());
            ports.add(e.getValue()[1].toLongArray());
        }
        // Only positions are kept, so no BlockEntity object is retained by the published
        // candidates.
        return new Candidates(List.copyOf(dims), List.copyOf(pos), List.copyOf(ports));
    }

    /**
     * Sums one term per node, so the result ignores node order; it serves only to notice that the
     * set of positions changed.
     */
    private static long positionsHash(LogisticsModel.RawWorld w) {
        long h = 0;
        for (LogisticsModel.RawNet rn : w.nets().values())
            for (LogisticsModel.Raw r : rn.nodes())
                h += r.pos() * 31 + r.dim();
        return h;
    }

    /**
     * Costs are only kept for positions that belong to some network node, grouped by dimension
     * name.
     */
    private void rebuildCosts(LogisticsModel.RawWorld w, List<TickProfiler.PosSnap> ps) {
        costs.clear();
        // No profiler data leaves all costs at zero, since the map is already cleared.
        if (ps == null || ps.isEmpty()) return;
        HashMap<String, LongOpenHashSet> wanted = new HashMap<>();
        List<String> dims = w.dims();
        for (LogisticsModel.RawNet rn : w.nets().values())
            for (LogisticsModel.Raw r : rn.nodes()) {
                // Nodes whose dimension index is outside the world's dimension list are skipped.
                if (r.dim() < 0 || r.dim() >= dims.size()) continue;
                wanted.computeIfAbsent(dims.get(r.dim()), k -> new LongOpenHashSet()).add(r.pos());
            }
        // Dividing nanoseconds by window ticks times 1000 gives microseconds per tick: 2,000,000
        // ns over a 20-tick window gives 2,000,000 / 20,000 = 100 us; the max of 1 avoids division
        // by zero.
        double perTick = Math.max(1L, TickProfiler.getWindowLengthTicks()) * 1000.0;
        for (TickProfiler.PosSnap s : ps) {
            LongOpenHashSet set = wanted.get(s.dim());
            if (set == null) continue;
            long p = BlockPos.asLong(s.x(), s.y(), s.z());
            // addTo sums several snapshots at the same position instead of keeping the last one.
            if (set.contains(p)) {
                costs.computeIfAbsent(s.dim(), k -> new Long2DoubleOpenHashMap())
                        .addTo(p, s.nanos() / perTick);
            }
        }
    }

    private void encodeDirectory(LogisticsModel.RawWorld w, Set<String> detailed) {
        List<LogisticsEval.NetEval> list = new ArrayList<>(evals.values());
        // Highest severity first, then highest cost, then id, so the order is deterministic and
        // equal states yield equal bodies.
        list.sort((a, b) -> {
            int c = Integer.compare(b.severity, a.severity);
            if (c == 0) c = Double.compare(b.costUs, a.costUs);
            if (c == 0) c = a.id().compareTo(b.id());
            return c;
        });
        // stable text aliases for duplicate display names
        HashMap<String, List<LogisticsEval.NetEval>> byName = new HashMap<>();
        // Networks are grouped by raw display name to find duplicates.
        for (LogisticsEval.NetEval ev : list) byName.computeIfAbsent(ev.name, k -> new ArrayList<>()).add(ev);
        HashMap<LogisticsEval.NetEval, String> shown = new HashMap<>();
        for (List<LogisticsEval.NetEval> same : byName.values()) {
            if (same.size() < 2) continue;
            // Within a duplicate group the order is by id, not severity, so aliases stay put as
            // costs change: three networks named "Main" with ids a, b, c become "Main", "Main #2"
            // and "Main #3".
            same.sort((a, b) -> a.id().compareTo(b.id()));
            for (int i = 1; i < same.size(); i++) shown.put(same.get(i), same.get(i).name + " #" + (i + 1));
        }
        // publish the unique display names for cross-network gate-name lookups
        HashMap<String, String> names = new HashMap<>();
        // Every network gets an entry, with its alias if it has one.
        for (LogisticsEval.NetEval ev : list) names.put(ev.id(), shown.getOrDefault(ev, ev.name));
        // Published before any nodeBody call of this cycle, so foreign gate names use the new
        // aliases.
        NET_NAMES = Map.copyOf(names);
        // The capacity is only an estimate of about 512 characters per network.
        StringWriter sw = new StringWriter(4096 + list.size() * 512);
        try (JsonWriter jw = writer(sw)) {
            jw.beginArray();
            for (LogisticsEval.NetEval ev : list) {
                jw.beginObject();
                jw.name("id").value(ev.id());
                jw.name("name").value(shown.getOrDefault(ev, ev.name));
                jw.name("owner").value(ev.raw.meta().owner());
                // A network without a primary dimension reports null.
                jw.name("dim").value(ev.primaryDim >= 0 ? ev.dims.get(ev.primaryDim) : null);
                jw.name("center"); ints(jw, ev.center);
                jw.name("bbox"); ints(jw, ev.bbox);
                jw.name("links").beginObject().name("total").value(ev.raw.meta().totalLinks())
                        .name("loaded").value(ev.raw.meta().loadedLinks()).endObject();
                jw.name("counts").beginObject()
                        .name("link").value(ev.cLink)
                        .name("packager").value(ev.cPack)
                        .name("gaugeBlocks").value(ev.cGaugeBlocks)
                        .name("gauges").value(ev.cGauges)
                        .name("ticker").value(ev.cTicker)
                        .name("requester").value(ev.cReq)
                        .name("tableCloth").value(ev.cCloth)
                        .name("frogport").value(ev.cFrog)
                        .name("postbox").value(ev.cPost)
                        .name("chain").value(ev.cChain)
                        .endObject();
                // Cost is rounded to two significant digits, so tiny fluctuations do not change
                // the directory body.
                jw.name("costUs").value(sig2(ev.costUs));
                jw.name("severity").value(ev.severity);
                // Three states: 1 writes true, 2 writes false, anything else omits the field.
                if (ev.sleep == 1) jw.name("sleep").value(true);
                else if (ev.sleep == 2) jw.name("sleep").value(false);
                jw.name("issues").beginArray();
                // Rules ordered by severity (index 0), then by count (index 1), both descending.
                List<Map.Entry<String, int[]>> rules = new ArrayList<>(ev.ruleSummary.entrySet());
                rules.sort((a, b) -> {
                    int c = Integer.compare(b.getValue()[0], a.getValue()[0]);
                    return c != 0 ? c : Integer.compare(b.getValue()[1], a.getValue()[1]);
                });
                for (Map.Entry<String, int[]> e : rules) {
                    jw.beginObject().name("rule").value(e.getKey())
                            .name("sev").value(e.getValue()[0])
                            .name("n").value(e.getValue()[1]).endObject();
                }
                jw.endArray();
                if (ev.raw.capped()) jw.name("capped").value(true);
                jw.name("stations").value(ev.stations.size());
                // Only the first diagnostic's title is shown, or null when there are none.
                jw.name("diagnostic").value(ev.diagnostic.isEmpty() ? null : ev.diagnostic.get(0).title);
                jw.name("detailed").value(detailed.contains(ev.id()));
                jw.endObject();
            }
            jw.endArray();
        } catch (IOException e) {
            // Wrapped as unchecked, so a serializer failure ends the cycle and goes through the
            // failure handling in run().
            throw new IllegalStateException(e);
        }
        String body = sw.toString();
        // An unchanged body publishes nothing and keeps its version; after a clear, the null
        // directory forces a republish of the same body.
        if (body.equals(dirBody) && directory != null) return; // no new revision (version stays)
        dirBody = body;
        // The version advances only on a real change of the networks array.
        dirVersion++;
        // gameTime sits outside the compared body, so a changing game time alone never creates a
        // new directory version.
        String json = "{\"v\":" + dirVersion + ",\"gameTime\":" + w.gameTime()
                + ",\"pending\":false,\"networks\":" + body + "}";
        if (!current()) return;
        // The etag prefix "d" plus nonce and version keeps directory etags apart from network
        // etags.
        directory = encoded(json, "d" + nonce + "-" + dirVersion, dirVersion);
    }

    // ==================================================================
    // per-network fragment tree

    private static final class Item {
        /**
         * For nodes and groups this is the published body with cost; for sections it may be one of
         * the identity sentinels.
         */
        final String body;   // fragment JSON (net-local keys) or section body
        /**
         * The revision at which this body last changed; delta encoders include the item only when
         * it is greater than the client's version.
         */
        final long rev;
        /**
         * Set only for wall member nodes, naming the wall they belong to.
         */
        final String wall;   // owning wall key or null
        /** structural body without cost — diff key */
        final String struct;

        Item(String body, long rev, String wall) {
            this(body, rev, wall, null);
        }

        Item(String body, long rev, String wall, String struct) {
            this.body = body;
            this.rev = rev;
            this.wall = wall;
            this.struct = struct;
        }

        /**
         * diffStruct compares key(), so a cost-only change does not bump the revision of a node or
         * group, while diff and keepSection compare the body itself.
         */
        String key() { return struct != null ? struct : body; }
    }

    private static final class IssueItem {
        /**
         * Assigned once per issue ident as "i:" plus a per-network counter and kept while the
         * ident stays present.
         */
        final String id;     // stable opaque id
        /**
         * Game time when the issue was first seen; carried over from the old item so it survives
         * body changes.
         */
        final long since;
        final String body;
        /**
         * Revision of the last body change, used to decide whether a delta includes the issue.
         */
        final long rev;
        /** revision at which this issue id was first published */
        final long born;

        IssueItem(String id, long since, String body, long rev, long born) {
            this.id = id;
            this.since = since;
            this.body = body;
            this.rev = rev;
            this.born = born;
        }
    }

    /** Immutable published per-network document generation. */
    private static final class Snap {
        /**
         * A Snap is built once per generation and only read afterwards, so workers may encode
         * deltas from it at any time.
         */
        final String id;
        final String nonce;   // carried so the etag is self-contained
        final long version;
        final long gameTime;
        final boolean capped;
        final List<String> dims;

        final Map<String, Item> vis;
        final Map<String, Item> groups;
        final Map<String, Item> edges;
        final Map<String, IssueItem> issues;
        final Map<String, Long> removed; // removed keys/ids with the revision of removal
        final Map<String, Long> removedIssueBorn;
        final Item packages;
        final Item ground;
        final Item addresses;
        final Item stations;
        final Item diagnostic;
        final Item costs;

        Snap(String id, String nonce, long version, long gameTime, boolean capped, List<String> dims,
             Map<String, Item> vis, Map<String, Item> groups, Map<String, Item> edges,
             Map<String, IssueItem> issues, Map<String, Long> removed, Map<String, Long> removedIssueBorn,
             Item packages, Item ground, Item addresses, Item stations, Item diagnostic, Item costs) {
            this.id = id;
            this.nonce = nonce;
            this.version = version;
            this.gameTime = gameTime;
            this.capped = capped;
            this.dims = dims;
            // The fragment maps are wrapped, not copied; NetDoc replaces these maps with new ones
            // on every commit instead of mutating them.
            this.vis = Collections.unmodifiableMap(vis);
            this.groups = Collections.unmodifiableMap(groups);
            this.edges = Collections.unmodifiableMap(edges);
            this.issues = Collections.unmodifiableMap(issues);
            // The tombstone maps are copied because NetDoc keeps mutating the same instances in
            // later updates.
            this.removed = Map.copyOf(removed);
            this.removedIssueBorn = Map.copyOf(removedIssueBorn);
            this.packages = packages;
            this.ground = ground;
            this.addresses = addresses;
            this.stations = stations;
            this.diagnostic = diagnostic;
            this.costs = costs;
        }

        /** Encode full (since < 0) or the delta since the client version. */
        LogisticsPublicData.Encoded encode(long since) {
            // A negative `since` selects the full document; encode(version) yields a delta with no
            // fragments.
            boolean isFull = since < 0;
            // Full documents get a large estimate scaled by node count; deltas start small.
            StringBuilder sb = new StringBuilder(isFull ? 16384 + vis.size() * 320 : 1024);
            header(sb, id, version, isFull, gameTime, capped, dims);
            sb.append(",\"nodes\":[");
            boolean first = true;
            for (Map.Entry<String, Item> e : vis.entrySet()) {
                Item it = e.getValue();
                // A delta carries only fragments whose revision is newer than the client's
                // version.
                if (!isFull && it.rev <= since) continue;
                first = comma(sb, first);
                nodeJson(sb, e.getKey(), it);
            }
            sb.append("],\"groups\":[");
            first = true;
            for (Map.Entry<String, Item> e : groups.entrySet()) {
                if (!isFull && e.getValue().rev <= since) continue;
                first = comma(sb, first);
                // Group fragments are keyed by "k" with the wall key.
                keyedRev(sb, "k", e.getKey(), e.getValue().rev, e.getValue().body);
            }
            sb.append("],\"edges\":[");
            first = true;
            for (Item it : edges.values()) {
                if (!isFull && it.rev <= since) continue;
                first = comma(sb, first);
                // Edge bodies already carry their endpoints and kind, so they need no separate key
                // field.
                withRev(sb, it.rev, it.body);
            }
            sb.append("],\"issues\":[");
            first = true;
            for (IssueItem it : issues.values()) {
                if (!isFull && it.rev <= since) continue;
                first = comma(sb, first);
                // Issues are keyed by their opaque "id", which is also what tombstones and
                // causedBy use.
                keyedRev(sb, "id", it.id, it.rev, it.body);
            }
            sb.append(']');
            // section singletons: in full docs only non-absent sections
            section(sb, "packages", packages, isFull, since);
            section(sb, "ground", ground, isFull, since);
            section(sb, "addresses", addresses, isFull, since);
            section(sb, "stations", stations, isFull, since);
            section(sb, "diagnostic", diagnostic, isFull, since);
            section(sb, "costs", costs, isFull, since);
            sb.append(",\"removed\":[");
            first = true;
            // Full documents always have an empty removed list, since the client replaces its
            // state anyway.
            if (!isFull) {
                for (Map.Entry<String, Long> e : removed.entrySet()) {
                    // Tombstones from before the client's version were already applied on the
                    // client.
                    if (e.getValue() <= since) continue;
                    // skip issue ids first published after `since`: the client
                    // never saw them
                    Long born = removedIssueBorn.get(e.getKey());
                    // Example: a client at version 100 never saw an issue born at 105 and removed
                    // at 108, so its id is left out.
                    if (born != null && born > since) continue;
                    first = comma(sb, first);
                    str(sb, e.getKey());
                }
            }
            sb.append("]}");
            // Deltas append the base version, so each (version, since) pair has its own etag.
            String etag = "n" + id + "-" + nonce + "-" + version + (isFull ? "" : "-" + since);
            return encoded(sb.toString(), etag, version);
        }
    }

    /**
     * In a delta an unchanged section is omitted; a null Item is never written.
     */
    private static void section(StringBuilder sb, String name, Item it, boolean isFull, long since) {
        if (it == null || (!isFull && it.rev <= since)) return;
        // ABSENT becomes an explicit null in deltas, so the client drops the section, and is left
        // out of full documents.
        if (it.body == ABSENT) {
            if (!isFull) sb.append(",\"").append(name).append("\":null");
            return;
        }
        // The pending sentinel is sent as an empty array plus a pkPending flag.
        if (it.body == PKG_PENDING) { sb.append(",\"").append(name).append("\":[],\"pkPending\":true"); return; }
        sb.append(",\"").append(name).append("\":").append(it.body);
    }

    /**
     * `new String` yields an instance no other string shares, so the identity checks never mistake
     * a real body for a sentinel.
     */
    private static final String ABSENT = new String("absent");
    /** packages pending sentinel, compared by identity */
    private static final String PKG_PENDING = new String("[]");
    /**
     * Callers must use this before any content comparison, because a sentinel can equal a real
     * body in text.
     */
    private static boolean sentinel(String body) { return body == ABSENT || body == PKG_PENDING; }

    /** LRU-bounded cache of encoded delta documents by client version. */
    private static final class DeltaCache {
        /**
         * The third constructor argument makes the map access-ordered, so removeEldestEntry evicts
         * the least recently used delta once more than DELTA_CACHE are held.
         */
        private final LinkedHashMap<Long, LogisticsPublicData.Encoded> map =
                new LinkedHashMap<Long, LogisticsPublicData.Encoded>(8, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Long, LogisticsPublicData.Encoded> eldest) {
                        return size() > DELTA_CACHE;
                    }
                };

        /**
         * Synchronized because worker threads call delta() on the same published generation
         * concurrently.
         */
        synchronized LogisticsPublicData.Encoded get(long since) {
            return map.get(since);
        }

        synchronized void put(long since, LogisticsPublicData.Encoded e) {
            map.put(since, e);
        }
    }

    /** Published per-network item. */
    static final class NetEncoded {
        private final String id;
        private final long version;
        private final Snap snap;
        private final LogisticsPublicData.Encoded full;
        /** delta against the current version (no changed fragments) */
        private final LogisticsPublicData.Encoded empty;
        private final DeltaCache cache;
        /**
         * Versions that deltas may be based on; copied when published so later updates do not
         * change it.
         */
        private final Set<Long> history;
        /** expanded documents keyed by wall */
        private final Map<String, LogisticsPublicData.Encoded> expanded;
        /** wall keys of this generation */
        private final Set<String> walls;

        private NetEncoded(String id, long version, Snap snap, LogisticsPublicData.Encoded full,
                           LogisticsPublicData.Encoded empty, DeltaCache cache, Set<Long> history,
                           Map<String, LogisticsPublicData.Encoded> expanded, Set<String> walls) {
            this.id = id;
            this.version = version;
            this.snap = snap;
            this.full = full;
            this.empty = empty;
            this.cache = cache;
            this.history = history;
            this.expanded = expanded;
            this.walls = walls;
        }

        String id() { return id; }
        long version() { return version; }

        LogisticsPublicData.Encoded full() { return full; }
        LogisticsPublicData.Encoded empty() { return empty; }
        Map<String, LogisticsPublicData.Encoded> expanded() { return expanded; }
        Set<String> walls() { return walls; }

        /** Delta since a version still in the history; otherwise the full
         *  document. */
        LogisticsPublicData.Encoded delta(long since) {
            // A version at or beyond this one, or one no longer among the last HISTORY versions,
            // gets the full document; the no-change delta lives in empty().
            if (since >= version || !history.contains(since)) return full;
            // Each generation has its own cache, so a cached delta always matches this version.
            LogisticsPublicData.Encoded d = cache.get(since);
            if (d != null) return d;
            d = snap.encode(since);
            // a delta larger than half the full document is replaced by the full one
            if (d.json().length * 2L > full.json().length) d = full;
            // The chosen document, full or delta, is cached, so repeated requests for the same
            // version do not re-encode.
            cache.put(since, d);
            return d;
        }
    }

    /** Encoder-thread owned incremental document per network. */
    private final class NetDoc {
        /**
         * Owned by the encoder thread; workers only ever see the immutable generation returned by
         * published().
         */
        final String id;
        /**
         * -1 until the first generation is built; afterwards the revision of the latest commit.
         */
        long version = -1;
        long gameTime = 0;
        /**
         * Source for new issue ids of this network; it only grows, so an id is not handed out
         * twice within a NetDoc.
         */
        int issueCounter = 0;
        List<String> dims = List.of();
        boolean capped = false;

        LinkedHashMap<String, Item> vis = new LinkedHashMap<>(); // nodes outside gauge walls
        LinkedHashMap<String, Item> hid = new LinkedHashMap<>(); // nodes inside gauge walls
        /**
         * A member change stamps its wall with a fresh revision, which tells updateExpanded to
         * rebuild that wall's view.
         */
        final HashMap<String, Long> wallStamp = new HashMap<>(); // wall key -> last member change revision
        LinkedHashMap<String, Item> groups = new LinkedHashMap<>();
        LinkedHashMap<String, Item> edges = new LinkedHashMap<>();
        LinkedHashMap<String, IssueItem> issues = new LinkedHashMap<>();
        /**
         * Tombstones for removed node, group, edge keys and issue ids, each mapped to the revision
         * of its removal; mutated in place across updates.
         */
        final HashMap<String, Long> removed = new HashMap<>();
        /** removed issue id -> the revision it was first published at */
        final HashMap<String, Long> removedIssueBorn = new HashMap<>();
        Item packages = null;
        Item ground = null;
        Item addresses = null;
        Item stations = null;
        Item diagnostic = null;
        Item costs = null;
        /**
         * The cost map behind the last published costs section, the baseline for significant().
         */
        Map<String, Double> costsSent = Map.of();
        /**
         * Time of the last costs publication; together with COSTS_MIN_MS it spaces out cost-only
         * updates.
         */
        long costsSentMs = 0;
        /**
         * Versions of the recent generations, oldest first, at most HISTORY long.
         */
        final ArrayDeque<Long> history = new ArrayDeque<>();
        /**
         * 0 while the network is detailed; otherwise the time it left the detailed set.
         */
        long evictedAt = 0;

        Snap snap;
        LogisticsPublicData.Encoded full;
        LogisticsPublicData.Encoded empty;
        DeltaCache cache;

        /** Expanded documents for recently requested gauge walls. */
        final HashMap<String, LogisticsPublicData.Encoded> expanded = new HashMap<>();
        /**
         * Wall key to the {document version, wall stamp} an expanded view was built against.
         */
        final HashMap<String, long[]> expandedFor = new HashMap<>();
        Set<String> walls = Set.of();

        NetDoc(String id) { this.id = id; }

        /** The immutable generation a worker can safely read after publication. */
        NetEncoded published() {
            // The history set and expanded map are copied, so later changes on the encoder thread
            // never show through to readers.
            return new NetEncoded(id, version, snap, full, empty, cache, Set.copyOf(history),
                    Map.copyOf(expanded), walls);
        }

        /** Update all fragments; returns whether a new document generation was built. */
        boolean update(LogisticsEval.NetEval ev, long nowMs) {
            // The revision is allocated lazily: the first changed fragment takes ++counter and
            // every later call in the same update returns that value, so all changes of one update
            // share one revision, which also becomes the new version.
            long[] v = new long[] { -1 };
            LongSupplier ver = () -> {
                if (v[0] < 0) v[0] = ++counter;
                return v[0];
            };

            // ---- issues ----
            LinkedHashMap<String, IssueItem> nIssues = new LinkedHashMap<>();
            HashMap<LogisticsEval.IssueV, String> issueIds = new HashMap<>();
            // pre-assign ids to first occurrences so causedBy refs resolve
            HashMap<String, String> idOf = new HashMap<>();
            // Ids are assigned in a first pass so that causedBy references resolve even when the
            // root issue comes later in the list.
            for (LogisticsEval.IssueV i : ev.issues) {
                if (idOf.containsKey(i.ident)) continue;
                IssueItem old = issues.get(i.ident);
                // A known ident keeps its id; a new one gets the next "i:" number.
                idOf.put(i.ident, old != null ? old.id : "i:" + (++issueCounter));
            }
            for (LogisticsEval.IssueV i : ev.issues) {
                // Only the first issue per ident is kept.
                if (nIssues.containsKey(i.ident)) continue; // first occurrence wins
                IssueItem old = issues.get(i.ident);
                String iid = idOf.get(i.ident);
                // A known issue keeps its first-seen game time; a new one starts at the
                // evaluation's game time.
                long since = old != null ? old.since : ev.gameTime;
                String body = issueBody(i, since, null, idOf);
                IssueItem it;
                // An unchanged body keeps the old item and its revision, so it stays out of
                // deltas.
                if (old != null && body.equals(old.body)) {
                    it = old;
                } else {
                    long r = ver.getAsLong();
                    // born stays at the issue's first publication revision across body changes.
                    it = new IssueItem(iid, since, body, r, old != null ? old.born : r);
                }
                nIssues.put(i.ident, it);
                issueIds.put(i, it.id);
            }
            // Issues that disappeared get a tombstone at this update's revision, plus their birth
            // revision for filtering in encode.
            for (Map.Entry<String, IssueItem> e : issues.entrySet()) {
                if (!nIssues.containsKey(e.getKey())) {
                    removed.put(e.getValue().id, ver.getAsLong());
                    removedIssueBorn.put(e.getValue().id, e.getValue().born);
                }
            }
            // An id published in this generation must not also be listed as removed.
            for (IssueItem it : nIssues.values()) removed.remove(it.id);

            // ---- groups (diffed without cost, published with cost) ----
            LinkedHashMap<String, String> nGroups = new LinkedHashMap<>();
            HashMap<String, LogisticsEval.Wall> wallOf = new HashMap<>();
            for (LogisticsEval.Wall wall : ev.walls) {
                // Group bodies are built without cost here; this cost-free form is the diff key.
                nGroups.put(wall.key, groupBody(ev, wall, false, issueIds, false));
                wallOf.put(wall.key, wall);
            }
            // The costed body is rendered only for groups whose structure changed.
            LinkedHashMap<String, Item> g2 = diffStruct(groups, nGroups,
                    k -> groupBody(ev, wallOf.get(k), false, issueIds, true), ver);

            // ---- nodes outside walls (diffed without cost) ----
            LinkedHashMap<String, String> nVis = new LinkedHashMap<>();
            HashMap<String, LogisticsEval.NodeV> nodeOf = new HashMap<>();
            for (LogisticsEval.NodeV n : ev.nodes) {
                // Wall members are left out of the visible nodes and tracked by updateHidden.
                if (n.wall != null) continue; // wall members are represented by their group
                nVis.put(n.key, nodeBody(ev, n));
                nodeOf.put(n.key, n);
            }
            // Nodes follow the same scheme: cost-free bodies are compared, costed bodies
            // published.
            LinkedHashMap<String, Item> vis2 = diffStruct(vis, nVis,
                    k -> withCost(nVis.get(k), nodeOf.get(k)), ver);

            // ---- edges over collapsed endpoints ----
            LinkedHashMap<String, Item> e2 = diff(edges, edgeBodies(ev, null), ver);

            // ---- sections ----
            Item pk2 = keepSection(packages, packagesBody(ev), ver);
            // A pending ground scan maps to ABSENT, which encode sends as null.
            Item gr2 = keepSection(ground,
                    ev.ground == LogisticsModel.GROUND_PENDING ? ABSENT : groundBody(ev), ver);
            // The three sections are rendered for the collapsed view, with no expanded wall.
            Item ad2 = keepSection(addresses, addressesBody(ev, null), ver);
            Item st2 = keepSection(stations, stationsBody(ev), ver);
            // A failed diagnostic also maps to ABSENT.
            Item dg2 = keepSection(diagnostic,
                    ev.diagnosticFailed ? ABSENT : diagnosticBody(ev, null), ver);

            // ---- costs (debounced) ----
            Item co2 = costs;
            // cm is filled inside the condition only once the interval has passed;
            // short-circuiting leaves it null otherwise.
            Map<String, Double> cm = null;
            // The first update always publishes costs; later ones only after COSTS_MIN_MS and a
            // significant change, so costs alone change at most every 10 s.
            if (costs == null
                    || (nowMs - costsSentMs >= COSTS_MIN_MS
                    && significant(costsSent, cm = costMap(ev, null)))) {
                // On the first update the condition never computed the map, so it is built here.
                if (cm == null) cm = costMap(ev, null);
                String body = costsJson(cm);
                // An identical body keeps the old item, so no revision is spent.
                if (costs == null || !costs.body.equals(body)) {
                    co2 = new Item(body, ver.getAsLong(), null);
                }
            }

            // Hidden members take revisions straight from the counter, not from `ver`, so their
            // changes never force a new generation; they only move wall stamps.
            updateHidden(ev);

            // ---- build a new generation only on a real change ----
            boolean metaChanged = !ev.dims.equals(dims) || ev.raw.capped() != capped;
            if (metaChanged) ver.getAsLong();
            // Nothing changed and a generation exists: no new version. The first update always
            // builds one.
            if (v[0] < 0 && full != null) return false;
            // Returns the shared revision of this update, or allocates it for a first build.
            long nv = ver.getAsLong();

            // commit
            issues = nIssues;
            groups = g2;
            vis = vis2;
            edges = e2;
            packages = pk2;
            ground = gr2;
            addresses = ad2;
            stations = st2;
            diagnostic = dg2;
            // Baseline and time move only when a new costs item was published.
            if (co2 != costs) {
                costs = co2;
                costsSent = cm;
                costsSentMs = nowMs;
            }
            dims = ev.dims;
            capped = ev.raw.capped();
            gameTime = ev.gameTime;
            version = nv;
            // Example: after ten generations at 101..110, publishing 111 drops 101, so deltas are
            // only served from 102 on.
            history.addLast(nv);
            while (history.size() > HISTORY) history.removeFirst();
            // drop tombstones that can no longer be referenced
            long oldest = history.peekFirst();
            // Every delta base is at least the oldest kept version, and encode skips tombstones
            // not newer than the base, so these can never appear again.
            removed.values().removeIf(rev -> rev <= oldest);
            // Birth revisions are kept only for ids that still have a tombstone.
            removedIssueBorn.keySet().retainAll(removed.keySet());
            // The published wall set follows the evaluation, including walls that have no expanded
            // view.
            walls = Set.copyOf(ev.wallByKey.keySet());

            snap = new Snap(id, nonce, version, gameTime, capped, dims, vis, groups, edges,
                    issues, removed, removedIssueBorn, packages, ground, addresses, stations,
                    diagnostic, costs);
            // Full and empty documents are encoded eagerly on the encoder thread; other deltas are
            // encoded on demand by readers.
            full = snap.encode(-1);
            empty = snap.encode(version);
            // A fresh cache per generation, since deltas of the previous version do not apply to
            // this one.
            cache = new DeltaCache();
            return true;
        }

        /** Sentinel bodies compare by identity, ordinary bodies by content. */
        private Item keepSection(Item old, String body, LongSupplier ver) {
            // Ordinary bodies on both sides are compared by content.
            if (!sentinel(body) && (old == null || !sentinel(old.body))) {
                return old != null && old.body.equals(body) ? old
                        : new Item(body, ver.getAsLong(), null);
            }
            // If either side is a sentinel, only the identical object counts as unchanged: old
            // ABSENT and new "[]" differ, so a new item with a fresh revision is made.
            return old != null && old.body == body ? old : new Item(body, ver.getAsLong(), null);
        }

        /** Rebuild the wall-member node index, diffing without cost and
         *  re-stamping walls whose members changed. */
        private void updateHidden(LogisticsEval.NetEval ev) {
            // Only nodes inside a gauge wall are tracked here.
            LinkedHashMap<String, Item> nHid = new LinkedHashMap<>();
            for (LogisticsEval.NodeV n : ev.nodes) {
                if (n.wall == null) continue;
                String body = nodeBody(ev, n);
                Item o = hid.get(n.key);
                // A member is unchanged only if its cost-free body and its wall are both the same.
                if (o != null && body.equals(o.key()) && n.wall.key.equals(o.wall)) {
                    nHid.put(n.key, o);
                } else {
                    // A fresh revision per changed member, taken directly from the counter.
                    long r = ++counter;
                    nHid.put(n.key, new Item(withCost(body, n), r, n.wall.key, body));
                    // The wall that now holds the node is re-stamped, so its expanded view is
                    // rebuilt.
                    wallStamp.put(n.wall.key, r); // re-stamp the destination wall
                    // A node moving between walls changes both, so the wall it left is re-stamped
                    // too.
                    if (o != null && o.wall != null && !o.wall.equals(n.wall.key)) {
                        wallStamp.put(o.wall, r); // ...and the wall the node left
                    }
                }
            }
            // removed members re-stamp their old wall
            for (Map.Entry<String, Item> e : hid.entrySet()) {
                if (!nHid.containsKey(e.getKey()) && e.getValue().wall != null) {
                    // Members that vanished re-stamp the wall they used to belong to.
                    wallStamp.put(e.getValue().wall, ++counter);
                }
            }
            hid = nHid;
            // drop stamps of walls that no longer exist
            wallStamp.keySet().retainAll(ev.wallByKey.keySet());
        }

        /** Diff a structural-diff-key collection against the previous items;
         *  changed/added bodies come from {@code full} (cost already applied). */
        private LinkedHashMap<String, Item> diffStruct(LinkedHashMap<String, Item> old,
                LinkedHashMap<String, String> now, Function<String, String> full, LongSupplier ver) {
            LinkedHashMap<String, Item> out = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : now.entrySet()) {
                Item o = old.get(e.getKey());
                // Compared by the cost-free key; a changed entry gets the costed body from `full`,
                // the shared revision and the new key.
                out.put(e.getKey(), o != null && o.key().equals(e.getValue()) ? o
                        : new Item(full.apply(e.getKey()), ver.getAsLong(), null, e.getValue()));
                // A key present again loses its tombstone.
                removed.remove(e.getKey());
            }
            for (String k : old.keySet()) {
                // Keys that vanished are tombstoned with this update's revision.
                if (!out.containsKey(k)) removed.put(k, ver.getAsLong());
            }
            return out;
        }

        private LinkedHashMap<String, Item> diff(LinkedHashMap<String, Item> old,
                                                 LinkedHashMap<String, String> now, LongSupplier ver) {
            LinkedHashMap<String, Item> out = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : now.entrySet()) {
                Item o = old.get(e.getKey());
                // Compared by full body, since edges have no separate cost-free form.
                out.put(e.getKey(), o != null && o.body.equals(e.getValue()) ? o
                        : new Item(e.getValue(), ver.getAsLong(), null));
                removed.remove(e.getKey());
            }
            for (String k : old.keySet()) {
                if (!out.containsKey(k)) removed.put(k, ver.getAsLong());
            }
            return out;
        }

        // ---------- expanded gauge walls ----------

        /**
         * Refresh the expanded documents for the currently requested walls:
         * drops walls no longer requested or gone, and rebuilds those whose
         * document version or wall stamp changed. Returns whether any
         * expanded document changed.
         */
        boolean updateExpanded(LogisticsEval.NetEval ev, long nowMs) {
            // Nothing is expanded before the first generation exists, since the views reuse
            // committed fragments.
            if (full == null) return false;
            List<String> want = LogisticsView.expandRequests(id, nowMs, EXPAND_KEEP_MS, MAX_EXPANDED_PER_NET);
            boolean changed = false;
            // release walls no longer requested / no longer on the network
            for (String wk : new ArrayList<>(expanded.keySet())) {
                // A view is kept only while it is still requested and its wall still exists.
                if (want.contains(wk) && ev.wallByKey.containsKey(wk)) continue;
                expanded.remove(wk);
                expandedFor.remove(wk);
                changed = true;
            }
            for (String wk : want) {
                // Requests for walls the network does not have are ignored.
                if (!ev.wallByKey.containsKey(wk)) continue;
                // A wall never stamped uses 0, which still matches a view built with stamp 0.
                long stamp = wallStamp.getOrDefault(wk, 0L);
                long[] builtFor = expandedFor.get(wk);
                // Rebuilt when the generation or the wall's stamp changed: a view built for {500,
                // 480} is rebuilt at version 510 even if the wall did not change.
                if (builtFor != null && builtFor[0] == version && builtFor[1] == stamp
                        && expanded.containsKey(wk)) continue; // unchanged
                expanded.put(wk, encodeExpanded(ev, wk));
                expandedFor.put(wk, new long[] { version, stamp });
                changed = true;
            }
            return changed;
        }

        /** A full document with the given wall's members shown as nodes.
         *  Fragments that equal the committed ones keep their revision; the
         *  rest get a fresh revision. */
        private LogisticsPublicData.Encoded encodeExpanded(LogisticsEval.NetEval ev, String wallKey) {
            // Each expanded document takes its own revision, used as its version, etag and as the
            // revision of any fragment that differs from the committed one.
            long xv = ++counter;

            // reuse committed issue ids
            HashMap<LogisticsEval.IssueV, String> issueIds = new HashMap<>();
            HashMap<String, String> idOf = new HashMap<>();
            for (LogisticsEval.IssueV i : ev.issues) {
                IssueItem it = issues.get(i.ident);
                // Only issues already committed have ids; others are left out of this view.
                if (it != null) {
                    issueIds.put(i, it.id);
                    idOf.put(i.ident, it.id);
                }
            }

            StringBuilder sb = new StringBuilder(16384 + vis.size() * 320);
            // Marked full, so the client replaces its state rather than merging a delta.
            header(sb, id, xv, true, gameTime, capped, dims);

            sb.append(",\"nodes\":[");
            boolean first = true;
            // The visible nodes are copied from the committed items with their revisions.
            for (Map.Entry<String, Item> e : vis.entrySet()) {
                first = comma(sb, first);
                nodeJson(sb, e.getKey(), e.getValue());
            }
            LogisticsEval.Wall wall = ev.wallByKey.get(wallKey);
            // Members come from the wall's own panel list, and each is written only if
            // updateHidden indexed it.
            for (LogisticsEval.NodeV n : wall.panels) { // exactly this wall's members
                Item it = hid.get(n.key);
                if (it == null) continue;
                first = comma(sb, first);
                nodeJson(sb, n.key, it);
            }

            sb.append("],\"groups\":[");
            first = true;
            // The expanded wall's group is rebuilt with expanded=true and the fresh revision;
            // other walls reuse their committed item, or are rebuilt collapsed with the fresh
            // revision if none exists.
            for (LogisticsEval.Wall wl : ev.walls) {
                first = comma(sb, first);
                // only the expanded wall's group is rebuilt
                Item gi = groups.get(wl.key);
                boolean exp = wl.key.equals(wallKey);
                keyedRev(sb, "k", wl.key, gi != null && !exp ? gi.rev : xv,
                        gi != null && !exp ? gi.body : groupBody(ev, wl, exp, issueIds, true));
            }

            // edges re-derived with the expanded wall's members as endpoints
            sb.append("],\"edges\":[");
            first = true;
            // Edges are re-derived with this wall's members as endpoints; one keeps its committed
            // revision only when its body is identical.
            for (Map.Entry<String, String> eb : edgeBodies(ev, wallKey).entrySet()) {
                first = comma(sb, first);
                Item ei = edges.get(eb.getKey());
                withRev(sb, ei != null && ei.body.equals(eb.getValue()) ? ei.rev : xv, eb.getValue());
            }

            sb.append("],\"issues\":[");
            first = true;
            for (LogisticsEval.IssueV i : ev.issues) {
                IssueItem it = issues.get(i.ident);
                // Issues of the evaluation that the committed document does not have are left out.
                if (it == null) continue; // not on the committed network
                first = comma(sb, first);
                // The issue body is re-rendered with member node keys for this wall and keeps its
                // revision only if that text is unchanged.
                String ib = issueBody(i, it.since, wallKey, idOf);
                keyedRev(sb, "id", it.id, ib.equals(it.body) ? it.rev : xv, ib);
            }

            sb.append(']');
            // packages/ground/stations come from the committed sections;
            // addresses, diagnostic and costs are rendered for the expanded wall
            section(sb, "packages", packages, true, -1);
            section(sb, "ground", ground, true, -1);
            // Addresses, diagnostic and costs are rendered for this wall rather than taken from
            // the committed sections.
            sb.append(",\"addresses\":").append(addressesBody(ev, wallKey));
            section(sb, "stations", stations, true, -1);
            // A failed diagnostic leaves the field out entirely.
            if (!ev.diagnosticFailed) sb.append(",\"diagnostic\":").append(diagnosticBody(ev, wallKey));
            // Costs here include the expanded wall's members and are not debounced.
            sb.append(",\"costs\":").append(costsJson(costMap(ev, wallKey)));
            // A full document never carries tombstones.
            sb.append(",\"removed\":[]}");
            // The "-x" part keeps expanded etags apart from regular network etags.
            return encoded(sb.toString(), "n" + id + "-" + nonce + "-x" + xv, xv);
        }
    }

    // ==================================================================
    // serializers

    private static void header(StringBuilder sb, String id, long v, boolean isFull, long gameTime,
                               boolean capped, List<String> dims) {
        // Writes the shared opening fields and leaves the object open, so callers append arrays
        // and sections and close it.
        sb.append("{\"id\":");
        str(sb, id);
        sb.append(",\"v\":").append(v)
          .append(",\"full\":").append(isFull)
          .append(",\"pending\":false,\"gameTime\":").append(gameTime);
        // The capped flag appears only when true.
        if (capped) sb.append(",\"capped\":true");
        sb.append(",\"dims\":[");
        for (int i = 0; i < dims.size(); i++) {
            if (i > 0) sb.append(',');
            str(sb, dims.get(i));
        }
        sb.append(']');
    }

    /** Structural node body (net-local dim index, type, status and facts) —
     *  cost excluded so it can serve as the diff key. */
    private static String nodeBody(LogisticsEval.NetEval ev, LogisticsEval.NodeV n) {
        StringWriter sw = new StringWriter(256);
        try (JsonWriter jw = writer(sw)) {
            LogisticsModel.Raw r = n.raw;
            jw.beginObject();
            // TNAME and LABEL are looked up by the node's type index.
            jw.name("t").value(LogisticsModel.TNAME[n.type]);
            // Unloaded links are flagged at top level as well as in the status object below.
            if (n.raw instanceof LogisticsModel.LinkRaw ul && !ul.loaded()) {
                jw.name("unloaded").value(true);
            }
            // The position uses the network-local dimension index, matching the header's dims
            // list.
            jw.name("pos").beginArray().value(n.ldim).value(n.x).value(n.y).value(n.z).endArray();
            jw.name("icon").value(r.block());
            jw.name("label").value(LogisticsModel.LABEL[n.type]);
            // Only "div" is written here; withCost later inserts "us" before it using this exact
            // text.
            jw.name("cost").beginObject().name("div").value(r.div()).endObject();
            jw.name("st").beginObject();
            if (n.foreign != null) {
                // name the foreign network when it is known, else just flag it
                String fname = n.foreign.isEmpty() ? null : NET_NAMES.get(n.foreign);
                if (fname != null) jw.name("foreign").value(fname);
                else jw.name("foreign").value(true);
                if (!n.foreign.isEmpty()) jw.name("foreignNet").value(n.foreign);
            } else if (n.orphan) {
                jw.name("orphan").value(true);
            }
            if (r instanceof LogisticsModel.LinkRaw l) {
                jw.name("power").value(l.power());
                // A link counts as disabled at power 15 or more.
                jw.name("disabled").value(l.power() >= 15);
                if (!l.loaded()) jw.name("unloaded").value(true);
                if (l.ghost()) jw.name("ghost").value(true);
            } else if (r instanceof LogisticsModel.PackRaw p) {
                jw.name("queue").value(p.queue());
                // The queue threshold is a constant 10 in every package node.
                jw.name("threshold").value(10L);
                jw.name("heldBox").value(p.heldBox());
                jw.name("address").value(LogisticsEval.disp(p.address()));
                jw.name("inv").value(n.invKey);
            } else if (r instanceof LogisticsModel.InvRaw i) {
                jw.name("block").value(i.block());
                jw.name("type").value(i.handler());
                // optInt writes null for negative values, which stand for unknown counts.
                optInt(jw, "slots", i.slots());
                optInt(jw, "items", i.items());
                optInt(jw, "total", i.total());
            } else if (r instanceof LogisticsModel.GaugeRaw g) {
                jw.name("slot").value(LogisticsModel.SLOT[g.slot()]);
                jw.name("item").value(g.item());
                jw.name("amount").value(g.amount());
                jw.name("upTo").value(g.upTo());
                jw.name("restocker").value(g.restocker());
                jw.name("state").value(n.state);
                jw.name("satisfied").value(g.satisfied());
                jw.name("promisedSatisfied").value(g.promisedSatisfied());
                jw.name("waiting").value(g.waiting());
                jw.name("redstone").value(g.redstone());
                jw.name("address").value(LogisticsEval.disp(g.address()));
                optInt(jw, "stock", g.stock());
                optInt(jw, "promised", g.promised());
                optInt(jw, "backoff", g.backoff());
                jw.name("sentPerS").value(r2(n.sentPerS));
                jw.name("okPerS").value(r2(n.okPerS));
                jw.name("failPerS").value(r2(n.failPerS));
                jw.name("busyPerS").value(r2(n.busyPerS));
                jw.name("group").value(n.wall == null ? null : n.wall.key);
            } else if (r instanceof LogisticsModel.ReqRaw q) {
                jw.name("address").value(LogisticsEval.disp(q.address()));
                jw.name("lastOk").value(q.lastOk());
            } else if (r instanceof LogisticsModel.ClothRaw c) {
                jw.name("address").value(LogisticsEval.disp(c.address()));
            } else if (r instanceof LogisticsModel.PortRaw port) {
                jw.name("address").value(port.address() == null ? "" : LogisticsEval.disp(port.address()));
                jw.name("accepts").value(port.accepts());
                jw.name("filled").value(port.filled());
                jw.name("slots").value(port.slots());
                jw.name("backedUp").value(port.backedUp());
                // failedExport is tri-state: negative writes null, 1 writes true, any other value
                // false.
                jw.name("failedExport"); if (port.failedExport() < 0) jw.nullValue(); else jw.value(port.failedExport() == 1);
                jw.name("animating").value(port.animating());
                jw.name("chain").value(n.chainKey);
                jw.name("connection");
                // A connection is written only for chain targets; Long.MIN_VALUE marks none.
                if (port.targetKind() == LogisticsModel.TARGET_CHAIN && port.connection() != Long.MIN_VALUE) {
                    long conn = port.connection();
                    jw.beginArray().value(BlockPos.getX(conn)).value(BlockPos.getY(conn))
                          .value(BlockPos.getZ(conn)).endArray();
                } else jw.nullValue();
                jw.name("chainPos").value(port.chainPosF());
                if (port.dangling()) jw.name("dangling").value(true);
                if (port.postbox()) jw.name("station").value(port.station());
            } else if (r instanceof LogisticsModel.ChainRaw chain) {
                jw.name("looping").value(chain.looping());
                jw.name("travelling").value(chain.travelling());
                jw.name("travelEntries").value(chain.travelEntries());
                // Load counts looping packages plus travelling entries.
                jw.name("load").value(chain.looping() + chain.travelEntries());
                jw.name("capacity").value(chain.capacity());
                jw.name("speed").value(chain.speed());
                if (chain.over()) jw.name("over").value(true);
                if (!chain.src()) jw.name("src").value(false);
                jw.name("theo").value(chain.theo());
                jw.name("connections").value(chain.conns().size());
                jw.name("ports").value(chain.loopPorts() + chain.travelPorts());
                // Routes are included only when the evaluation attached them to this chain node.
                if (n.routes != null) routesJson(jw, ev, n);
            }
            jw.endObject();
            jw.endObject();
        } catch (IOException e) {
            throw new IllegalStateException(e); // StringWriter never throws
        }
        return sw.toString();
    }

    /** Insert the node's rounded cost ("us") into a cost-free node body,
     *  just before its "div" field. */
    private static String withCost(String struct, LogisticsEval.NodeV n) {
        // The marker must match nodeBody's output exactly; without it, or without a node, the body
        // is returned unchanged.
        String marker = "\"cost\":{\"div\":";
        int i = struct.indexOf(marker);
        if (i < 0 || n == null) return struct;
        // Example: `"cost":{"div":3}` with us 12.34 becomes `"cost":{"us":12.0,"div":3}`, since
        // sig2 gives 12 and Gson writes doubles with a fraction.
        return struct.substring(0, i) + "\"cost\":{\"us\":" + jsonNum(sig2(n.us))
                + ",\"div\":" + struct.substring(i + marker.length());
    }

    private static String jsonNum(double v) {
        // Gson's number text, so costs look the same wherever they are written.
        return GSON.toJson(v);
    }

    /** Costs rounded to 0.1 us, sorted by key: nodes outside walls (plus the
     *  members of the expanded wall) and one entry per wall. */
    private static Map<String, Double> costMap(LogisticsEval.NetEval ev, String expandedWall) {
        // A TreeMap sorts keys, so equal costs always give the same costsJson text and body
        // comparison works.
        TreeMap<String, Double> m = new TreeMap<>();
        for (LogisticsEval.NodeV n : ev.nodes) {
            // Members of walls other than the expanded one are skipped; their cost appears in the
            // wall entry.
            if (n.wall != null && !n.wall.key.equals(expandedWall)) continue;
            // Rounded to one decimal: 3.46 becomes round(34.6) = 35, then 3.5.
            double us = Math.round(n.us * 10) / 10.0;
            // Zero costs are left out, so the key set only holds nodes with measurable cost.
            if (us > 0) m.put(n.key, us);
        }
        for (LogisticsEval.Wall w : ev.walls) {
            double us = Math.round(w.costUs * 10) / 10.0;
            if (us > 0) m.put(w.key, us);
        }
        return m;
    }

    /** Whether the key set changed or any cost moved by more than both the
     *  absolute and the relative threshold. */
    private static boolean significant(Map<String, Double> old, Map<String, Double> now) {
        // Any key added or removed counts as significant on its own.
        if (!old.keySet().equals(now.keySet())) return true;
        for (Map.Entry<String, Double> e : now.entrySet()) {
            // The key sets are equal here, so every key has an old value.
            double a = old.get(e.getKey());
            double b = e.getValue();
            double d = Math.abs(b - a);
            if (d > COSTS_ABS_US && d > COSTS_REL * a) return true;
        }
        return false;
    }

    private static String costsJson(Map<String, Double> m) {
        // An empty map yields "{}" without building anything.
        if (m.isEmpty()) return "{}";
        StringBuilder sb = new StringBuilder(16 + m.size() * 28).append('{');
        boolean first = true;
        for (Map.Entry<String, Double> e : m.entrySet()) {
            first = comma(sb, first);
            str(sb, e.getKey());
            sb.append(':').append(jsonNum(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static void routesJson(JsonWriter jw, LogisticsEval.NetEval ev, LogisticsEval.NodeV n) throws IOException {
        jw.name("routes").beginArray();
        for (LogisticsModel.RouteRaw r : n.routes.entries()) {
            // The port node is resolved by LogisticsEval; null when no node matches.
            LogisticsEval.NodeV p = LogisticsEval.routePort(ev, n, r);
            jw.beginObject();
            jw.name("port").value(p == null ? null : p.key);
            jw.name("filter").value(LogisticsEval.disp(r.port()));
            jw.name("dist").value(r.dist());
            jw.name("next");
            // Long.MIN_VALUE marks a route without a next hop.
            if (r.next() == Long.MIN_VALUE) jw.nullValue();
            else jw.beginArray().value(BlockPos.getX(r.next())).value(BlockPos.getY(r.next()))
                    .value(BlockPos.getZ(r.next())).endArray();
            jw.name("end").value(r.end());
            jw.endObject();
        }
        jw.endArray();
        // routesTotal is written only when the entry list was cut short.
        if (n.routes.total() > n.routes.entries().size()) jw.name("routesTotal").value(n.routes.total());
    }

    private static String stationsBody(LogisticsEval.NetEval ev) {
        // An empty station list yields the literal "[]", which compares equal by content to any
        // other empty body.
        if (ev.stations.isEmpty()) return "[]";
        StringWriter sw = new StringWriter(64 + ev.stations.size() * 160);
        try (JsonWriter jw = writer(sw)) {
            jw.beginArray();
            for (LogisticsEval.StationV s : ev.stations) {
                jw.beginObject();
                jw.name("name").value(s.ref.name());
                jw.name("postboxes").beginArray();
                for (LogisticsEval.NodeV p : s.postboxes) jw.value(p.key);
                jw.endArray();
                jw.name("dim").value(s.dimName);
                // The position is omitted when the station reference carries none.
                if (s.ref.pos() != Long.MIN_VALUE)
                    jw.name("pos").beginArray().value(BlockPos.getX(s.ref.pos()))
                            .value(BlockPos.getY(s.ref.pos())).value(BlockPos.getZ(s.ref.pos())).endArray();
                // Negative counts mean unknown and are omitted.
                if (s.trains >= 0) jw.name("trains").value(s.trains);
                if (s.present >= 0) jw.name("present").value(s.present);
                jw.endObject();
            }
            jw.endArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    private static String diagnosticBody(LogisticsEval.NetEval ev, String expandedWall) {
        if (ev.diagnostic.isEmpty()) return "[]";
        StringWriter sw = new StringWriter(64 + ev.diagnostic.size() * 600);
        try (JsonWriter jw = writer(sw)) {
            jw.beginArray();
            for (LogisticsDiagnostic.Finding d : ev.diagnostic) {
                jw.beginObject();
                jw.name("id").value(d.id);
                jw.name("kind").value(d.kind);
                jw.name("sev").value(d.sev);
                jw.name("score").value(d.score);
                jw.name("title").value(d.title);
                jw.name("text").value(d.text);
                jw.name("actions").beginArray();
                for (String a : d.actions) jw.value(a);
                jw.endArray();
                jw.name("nodes").beginArray();
                // visibleKeys maps node keys to what this view shows, which differs when a wall is
                // expanded.
                for (String k : LogisticsEval.visibleKeys(d.nodes, expandedWall)) jw.value(k);
                jw.endArray();
                jw.name("impact").value(d.impact);
                jw.name("steps").beginArray();
                for (String s : d.steps) jw.value(s);
                jw.endArray();
                if (d.verify != null) jw.name("verify").value(d.verify);
                // The evidence object is written when either evidence or typo items exist.
                if (d.evidence != null || d.items != null) {
                    jw.name("evidence").beginObject();
                    if (d.evidence != null) {
                        for (Map.Entry<String, JsonElement> e : d.evidence.entrySet()) {
                            // Each evidence value is inserted as raw JSON produced by the shared
                            // Gson.
                            jw.name(e.getKey()).jsonValue(GSON.toJson(e.getValue()));
                        }
                    }
                    if (d.items != null) {
                        jw.name("items").beginArray();
                        for (LogisticsDiagnostic.TypoItem t : d.items) {
                            jw.beginObject();
                            jw.name("addr").value(LogisticsEval.disp(t.addr()));
                            jw.name("near").value(LogisticsEval.disp(t.near()));
                            jw.name("senders").beginArray();
                            for (String k : LogisticsEval.visibleKeys(t.senders(), expandedWall)) jw.value(k);
                            jw.endArray();
                            jw.name("nSenders").value(t.nSenders());
                            jw.name("ports").beginArray();
                            for (String k : LogisticsEval.visibleKeys(t.ports(), expandedWall)) jw.value(k);
                            jw.endArray();
                            jw.name("grade").value(t.grade());
                            jw.endObject();
                        }
                        jw.endArray();
                    }
                    jw.endObject();
                }
                if (d.causedBy != null) jw.name("causedBy").value(d.causedBy);
                jw.endObject();
            }
            jw.endArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    private static String packagesBody(LogisticsEval.NetEval ev) {
        // a pending package scan maps to the PKG_PENDING sentinel
        List<LogisticsModel.PkgRaw> l = ev.raw.packages();
        // A pending scan is recognized by identity and mapped to PKG_PENDING, never to an empty
        // list.
        if (l == LogisticsModel.PKGS_PENDING) return PKG_PENDING;
        if (l.isEmpty()) return "[]";
        StringWriter sw = new StringWriter(64 + l.size() * 112);
        try (JsonWriter jw = writer(sw)) {
            jw.beginArray();
            for (LogisticsModel.PkgRaw p : l) {
                // g2l maps the world's dimension index to the network-local one; an index outside
                // the array counts as -1.
                int ld = p.dim() >= 0 && p.dim() < ev.g2l.length ? ev.g2l[p.dim()] : -1;
                if (ld < 0) continue; // dimension without a local index cannot build a node key
                jw.beginObject();
                jw.name("id").value(p.netId());
                // Node keys are built the same way the evaluation builds them, so packages point
                // at node keys the client knows.
                jw.name("on").value(LogisticsEval.key('n', ld, p.on(), -1));
                jw.name("to").value(p.to() == Long.MIN_VALUE ? null : LogisticsEval.key('n', ld, p.to(), -1));
                jw.name("t").value(p.t());
                jw.name("item").value(p.item());
                jw.name("addr").value(p.addr());
                // The order id is omitted when it is Integer.MIN_VALUE.
                if (p.oid() != Integer.MIN_VALUE) jw.name("oid").value(p.oid());
                jw.name("age").value(p.age());
                jw.name("loopAge").value(p.loopTicks());
                jw.endObject();
            }
            jw.endArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    private static String groundBody(LogisticsEval.NetEval ev) {
        List<LogisticsModel.GroundRaw> l = ev.ground;
        if (l.isEmpty()) return "[]";
        StringWriter sw = new StringWriter(64 + l.size() * 64);
        try (JsonWriter jw = writer(sw)) {
            jw.beginArray();
            for (LogisticsModel.GroundRaw g : l) {
                // Entries whose dimension has no local index are skipped, as in packagesBody.
                int ld = g.dim() >= 0 && g.dim() < ev.g2l.length ? ev.g2l[g.dim()] : -1;
                if (ld < 0) continue; // dimension without a local index
                jw.beginObject();
                jw.name("pos").beginArray().value(ld).value(BlockPos.getX(g.pos()))
                        .value(BlockPos.getY(g.pos())).value(BlockPos.getZ(g.pos())).endArray();
                jw.name("n").value(g.n());
                jw.name("addrs").beginArray();
                for (String a : g.addrs()) jw.value(a);
                jw.endArray();
                jw.endObject();
            }
            jw.endArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    private static String addressesBody(LogisticsEval.NetEval ev, String expandedWall) {
        if (ev.addresses.isEmpty()) return "[]";
        StringWriter sw = new StringWriter(64 + ev.addresses.size() * 160);
        try (JsonWriter jw = writer(sw)) {
            jw.beginArray();
            for (LogisticsEval.AddrV a : ev.addresses) {
                jw.beginObject();
                jw.name("addr").value(LogisticsEval.disp(a.addr));
                jw.name("senders").beginArray();
                for (String k : LogisticsEval.visibleKeys(a.senders, expandedWall)) jw.value(k);
                jw.endArray();
                jw.name("receivers").beginArray();
                for (String k : LogisticsEval.visibleKeys(a.receivers, expandedWall)) jw.value(k);
                jw.endArray();
                jw.name("routable").value(a.routable);
                if (a.external) jw.name("external").value(true);
                if (a.wildcard) jw.name("wildcardOnly").value(true);
                if (a.unloaded) jw.name("unloaded").value(true);
                if (a.spaces) jw.name("spaces").value(true);
                if (a.unchecked) jw.name("unchecked").value(true);
                // Full sender and receiver counts are written only when the key lists are shorter
                // than them.
                if (a.nSenders > a.senders.size()) jw.name("nSenders").value(a.nSenders);
                if (a.nReceivers > a.receivers.size()) jw.name("nReceivers").value(a.nReceivers);
                jw.endObject();
            }
            jw.endArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    private static String groupBody(LogisticsEval.NetEval ev, LogisticsEval.Wall w, boolean expanded,
                                    Map<LogisticsEval.IssueV, String> issueIds, boolean withCost) {
        StringWriter sw = new StringWriter(384);
        try (JsonWriter jw = writer(sw)) {
            jw.beginObject();
            jw.name("t").value("gaugeWall");
            jw.name("facing").value(w.facing);
            jw.name("bbox").beginArray().value(w.minX).value(w.minY).value(w.minZ)
                    .value(w.maxX).value(w.maxY).value(w.maxZ).endArray();
            jw.name("members").value(w.blocks);
            jw.name("expanded").value(expanded);
            jw.name("summary").beginObject();
            // One count per state, in the order of LogisticsEval.STATES.
            for (int i = 0; i < LogisticsEval.STATES.length; i++) jw.name(LogisticsEval.STATES[i]).value(w.summary[i]);
            jw.endObject();
            // the cost-free form serves as the diff key
            if (withCost) jw.name("costUs").value(sig2(w.costUs));
            // ids of up to five issues touching this wall, by severity
            ArrayList<LogisticsEval.IssueV> touching = new ArrayList<>();
            // An issue touches the wall if any of its nodes belongs to this exact wall object.
            for (LogisticsEval.IssueV i : ev.issues) {
                for (LogisticsEval.NodeV n : i.nodes) {
                    if (n.wall == w) {
                        touching.add(i);
                        break;
                    }
                }
            }
            // Highest severity first; the sort is stable, so ties keep the evaluation's issue
            // order.
            touching.sort((a, b) -> Integer.compare(b.sev, a.sev));
            jw.name("topIssues").beginArray();
            int k = 0;
            for (LogisticsEval.IssueV i : touching) {
                String id = issueIds.get(i);
                // Issues without an id in this view are skipped and do not count towards the five.
                if (id == null) continue;
                jw.value(id);
                if (++k >= 5) break;
            }
            jw.endArray();
            jw.endObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    private static String issueBody(LogisticsEval.IssueV i, long since, String expandedWall,
                                    Map<String, String> idOf) {
        StringWriter sw = new StringWriter(384);
        try (JsonWriter jw = writer(sw)) {
            jw.beginObject();
            jw.name("rule").value(i.rule);
            jw.name("sev").value(i.sev);
            jw.name("nodes").beginArray();
            // Node keys are mapped for the view, so an expanded wall shows its members instead of
            // the wall key.
            for (String k : LogisticsEval.issueNodeKeys(i, expandedWall)) jw.value(k);
            jw.endArray();
            jw.name("since").value(since);
            // Evidence is chosen per view and inserted as raw Gson JSON.
            jw.name("evidence").jsonValue(GSON.toJson(LogisticsEval.evidenceFor(i, expandedWall)));
            jw.name("hint").value(i.hint);
            // causedBy is written only when the root issue has an id in this view.
            if (i.causedBy != null && idOf != null) {
                String root = idOf.get(i.causedBy);
                if (root != null) jw.name("causedBy").value(root);
            }
            jw.endObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    /**
     * Edges with endpoints rewritten to their visible keys and merged per
     * (a, b, kind). Gauge edges sum their amounts and are `ok` only if every
     * merged edge is ok.
     */
    private static LinkedHashMap<String, String> edgeBodies(LogisticsEval.NetEval ev, String expandedWall) {
        // Per merge key: {summed gauge amount, 1 while every edge is ok, 1 if gauge}.
        LinkedHashMap<String, int[]> merged = new LinkedHashMap<>(); // key -> {amount, ok, gauge}
        LinkedHashMap<String, String[]> ends = new LinkedHashMap<>(); // a, b, kind
        HashMap<String, LogisticsEval.EdgeV> chains = new HashMap<>();
        for (LogisticsEval.EdgeV e : ev.edges) {
            LogisticsEval.NodeV a = ev.byKey.get(e.a());
            LogisticsEval.NodeV b = ev.byKey.get(e.b());
            // skip edges with a missing endpoint
            if (a == null || b == null) continue;
            // Endpoints inside a collapsed wall map to the wall's key, so many member edges merge
            // onto one wall edge.
            String ka = LogisticsEval.visibleKey(a, expandedWall);
            String kb = LogisticsEval.visibleKey(b, expandedWall);
            // An edge whose ends collapse onto the same key would be a self-loop and is dropped.
            if (ka.equals(kb)) continue; // both ends collapse onto the same wall
            // The key keeps direction and kind, so a to b and b to a stay separate edges.
            String id = ka + "|" + kb + "|" + e.k();
            // chain facts come from the first edge merged under a key
            int[] m = merged.get(id);
            boolean gauge = "gauge".equals(e.k());
            if (m == null) {
                // Only gauge edges carry an amount; others start at 0 and stay there.
                merged.put(id, new int[] { gauge ? e.amt() : 0, e.ok() ? 1 : 0, gauge ? 1 : 0 });
                ends.put(id, new String[] { ka, kb, e.k() });
                // Chain facts come from the first chain edge under a key and are not merged.
                if ("chain".equals(e.k())) chains.put(id, e);
                continue;
            }
            m[0] += gauge ? e.amt() : 0;
            // Any non-ok edge clears the flag: amounts 4 (ok) and 6 (not ok) merge into amt 10, ok
            // false.
            if (!e.ok()) m[1] = 0;
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> e : merged.entrySet()) {
            String[] k = ends.get(e.getKey());
            int[] m = e.getValue();
            StringBuilder sb = new StringBuilder(96).append("{\"a\":");
            str(sb, k[0]);
            sb.append(",\"b\":");
            str(sb, k[1]);
            sb.append(",\"k\":");
            str(sb, k[2]);
            boolean gauge = m[2] == 1;
            // amt and ok are written only for gauge edges.
            if (gauge) sb.append(",\"amt\":").append(m[0]).append(",\"ok\":").append(m[1] == 1);
            LogisticsEval.EdgeV ce = chains.get(e.getKey());
            if (ce != null) sb.append(",\"packages\":").append(ce.packages())
                    .append(",\"cap\":").append(ce.cap())
                    .append(",\"len\":").append(ce.len());
            sb.append('}');
            out.put(e.getKey(), sb.toString());
        }
        return out;
    }

    //------------------------------------------------------------------
    // small helpers

    private static JsonWriter writer(StringWriter sw) {
        // Same null and escaping settings as GSON, so both produce matching text.
        JsonWriter jw = new JsonWriter(sw);
        jw.setSerializeNulls(true);
        jw.setHtmlSafe(false);
        return jw;
    }

    private static void optInt(JsonWriter jw, String name, int v) throws IOException {
        jw.name(name);
        // Negative values stand for unknown and become JSON null.
        if (v < 0) jw.nullValue();
        else jw.value(v);
    }

    private static void ints(JsonWriter jw, int[] a) throws IOException {
        jw.beginArray();
        for (int v : a) jw.value(v);
        jw.endArray();
    }

    private static boolean comma(StringBuilder sb, boolean first) {
        // Always returns false, so the caller's `first` flag clears after the first element.
        if (!first) sb.append(',');
        return false;
    }

    /** JSON-escaped string via the shared Gson. */
    private static void str(StringBuilder sb, String s) {
        // Gson writes the quoted, escaped string literal.
        sb.append(GSON.toJson(s));
    }

    /** `{"k":"node","rev":N,` + remainder-of-body (body minus its leading `{`). */
    private static void nodeJson(StringBuilder sb, String key, Item it) {
        sb.append("{\"k\":");
        str(sb, key);
        // The body must be a JSON object starting with '{': key "n1", rev 7 and body `{"t":"x"}`
        // give `{"k":"n1","rev":7,"t":"x"}`.
        sb.append(",\"rev\":").append(it.rev).append(',').append(it.body, 1, it.body.length());
    }

    private static void keyedRev(StringBuilder sb, String field, String key, long rev, String body) {
        sb.append("{\"").append(field).append("\":");
        str(sb, key);
        // Same splice as nodeJson, with the key field name chosen by the caller.
        sb.append(",\"rev\":").append(rev).append(',').append(body, 1, body.length());
    }

    private static void withRev(StringBuilder sb, long rev, String body) {
        // Edges carry their key inside the body, so only the revision is spliced in front.
        sb.append("{\"rev\":").append(rev).append(',').append(body, 1, body.length());
    }

    /** `{"<field>":"key",` + remainder-of-body (body minus its leading `{`). */
    private static void keyed(StringBuilder sb, String field, String key, String body) {
        sb.append("{\"").append(field).append("\":");
        str(sb, key);
        sb.append(',').append(body, 1, body.length());
    }

    static double r2(double v) {
        // Two decimals: 1.234 becomes round(123.4) = 123, then 1.23.
        return Math.round(v * 100) / 100.0;
    }

    /** Round to 2 significant digits; values below 0.01, infinite or NaN become 0. */
    private static final MathContext SIG2 =
            new MathContext(2);
    static double sig2(double v) {
        if (!(v >= 0.01) || Double.isInfinite(v)) return 0;
        // new BigDecimal(v) takes the exact binary value and MathContext(2) rounds it half-up to
        // two significant digits: 1234.5 becomes 1200.0 and 0.0456 becomes 0.046.
        return new BigDecimal(v).round(SIG2).doubleValue();
    }

    static LogisticsPublicData.Encoded encoded(String json, String etag, long version) {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        // Only documents of at least 1024 bytes get a gzip form; the etag is wrapped in double
        // quotes as an HTTP entity tag.
        return new LogisticsPublicData.Encoded(raw, raw.length >= 1024
                ? gzip(raw) : null, "\"" + etag + "\"", version);
    }

    private static byte[] gzip(byte[] raw) {
        // The initial buffer assumes roughly six-fold compression, but at least 64 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 6));
        // very large documents use the fastest level
        final int level = raw.length > 256 * 1024 ? 1 : Deflater.DEFAULT_COMPRESSION;
        try (GZIPOutputStream gz = new GZIPOutputStream(out, 8192) {
            {
                // The anonymous subclass's initializer sets the level on the protected Deflater
                // field that GZIPOutputStream uses.
                def.setLevel(level);
            }
        }) {
            gz.write(raw);
        } catch (IOException e) {
            // A failure yields null instead of ending the cycle, so the document is published
            // without a compressed form.
            return null;
        }
        return out.toByteArray();
    }
}
