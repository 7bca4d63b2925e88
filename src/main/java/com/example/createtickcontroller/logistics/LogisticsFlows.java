package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.google.common.collect.Multimap;
import com.google.gson.stream.JsonWriter;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.RequestPromise;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Records logistics events (requests, packing, chain transport, deliveries,
 * rejections, promises) into bounded per-network rings, but only for positions
 * attributed to a watched network. Every hook first tests {@code attr.isEmpty()},
 * so nothing is recorded while no ring is being viewed.
 */
public final class LogisticsFlows {

    private LogisticsFlows() {}

    // ----------------------------------------------------------------------
    // Configuration — internal, generous rather than user-tuned.
    // ----------------------------------------------------------------------

    /** Per-ring event capacity (power of two). */
    public static final int RING_SIZE = 2048;
    /**
     * Indexing by mask needs RING_SIZE to be a power of two. Example: 5000 & 2047 = 904 = 5000 −
     * 2·2048.
     */
    private static final int RING_MASK = RING_SIZE - 1;
    /** Cap on events returned at once (a fresh subscribe catches up in pages). */
    static final int MAX_EVENTS = 500;
    /** How far back (in ticks) a snapshot for an unknown cursor reaches. */
    static final long RECENT_TICKS = 600L;
    /** A viewer counts as present if it polled within this window. */
    static final long VIEW_MS = 30_000L;
    /** …and a ring survives this long after its last viewer leaves (resume). */
    static final long GRACE_MS = 60_000L;
    /** Hard cap on concurrent rings. */
    static final int MAX_RINGS = 16;

    /** Minimum ticks between busy/rejected events for one position. */
    static final int RATE_TICKS = 20;
    /** Cap on requests recorded in one {@code requests()} call. */
    static final int MAX_PER_CALL = 32;
    /** Truncate any single wire string to this many chars. */
    static final int MAX_STR = 64;

    // ----------------------------------------------------------------------
    // Event kinds — stored as bytes, named on the wire via KIND.
    // ----------------------------------------------------------------------
    static final byte K_REQ = 0;        // order issued
    static final byte K_PACKED = 1;     // package formed in a packager
    static final byte K_TO_CHAIN = 2;   // package sent onto a chain
    static final byte K_FROM_CHAIN = 3; // package taken off a chain
    static final byte K_DELIVERED = 4;  // package unwrapped
    static final byte K_REJECTED = 5;   // package refused at unwrap
    static final byte K_DROPPED = 6;    // package dropped at a port
    static final byte K_BUSY = 7;       // ordering packager was occupied
    static final byte K_PROMISE_EXPIRED = 8; // promise expired — n = promised count
    static final byte K_PROMISE_RESOLVED = 9; // promise resolved — n = amount resolved

    /**
     * Order must match the K_ byte values 0..9.
     */
    static final String[] KIND = {
            "req", "packed", "toChain", "fromChain", "delivered", "rejected", "dropped", "busy",
            "promiseExpired", "promiseResolved" };

    // ----------------------------------------------------------------------
    // State.
    // ----------------------------------------------------------------------

    /** True while at least one ring exists. */
    public static volatile boolean active = false;

    /** Latest server game time (set by the tick loop). */
    static volatile long gameTime = 0L;

    // High-water of the GLOBAL counter. Per-ring cursors start here so a freshly
    // created ring never reports events another ring already owns.
    private static final AtomicLong HIGH = new AtomicLong(((System.currentTimeMillis() & 0x3FFFFFFFFFFL) << 8));

    static final class Ring {
        final String id;
        final Ev[] buf = new Ev[RING_SIZE];
        final long first;          // first cursor ever issued to this ring
        long next;                 // next cursor (guarded by `this`)
        long lost;                 // events overwritten in the ring (guarded by `this`)
        volatile long lastViewMs;  // last viewer poll — drives eviction only
        /** {@code key|kind} → last emit time, the per-position throttle. */
        final HashMap<String, Long> rate = new HashMap<>();

        Ring(String id, long first, long nowMs) {
            this.id = id;
            this.first = first;
            this.next = first;
            this.lastViewMs = nowMs;
        }

        /**
         * The rate check throttles a given position's busy/rejected events to at
         * most one per {@link #RATE_TICKS}.
         */
        synchronized void add(long t, byte k, String a, String b, String item, int n,
                              String addr, int oid, String g) {
            // Only busy and rejected events are throttled, keyed by position and kind.
            if (k == K_BUSY || k == K_REJECTED) {
                String rk = a + "|" + k;
                Long last = rate.get(rk);
                // A stamp from a later tick (negative difference) does not throttle, so a
                // game-time reset cannot mute a key.
                if (last != null && t - last >= 0 && t - last < RATE_TICKS) return;
                // Clearing drops every throttle at once. At worst each key lets one extra event
                // through.
                if (rate.size() >= 512) rate.clear();   // bounded; cheap to forget
                rate.put(rk, t);
            }
            long c = next++;
            // Once the ring has wrapped, each new event overwrites an older one.
            if (c - first >= RING_SIZE) lost++;
            buf[(int) (c & RING_MASK)] = new Ev(c, t, k, a, b, item, n, addr, oid, g);
            // This raises the shared high-water to every cursor issued, so the next new ring
            // starts past it.
            HIGH.accumulateAndGet(c, Math::max);
        }
    }

    private static final ConcurrentHashMap<String, Ring> RINGS = new ConcurrentHashMap<>();

    // ----------------------------------------------------------------------
    // Attribution — published by the view; read by the hooks.
    // ----------------------------------------------------------------------

    /** Per dimension: position → chain of ring attributions. */
    private static volatile Map<ResourceLocation, Long2ObjectOpenHashMap<Attr>> attr = Map.of();

    /**
     * One ring's attribution of a position, chained with other rings attributing
     * the same position. {@link #key} is the node key; for gauges, {@link #gauge}
     * and {@link #wall} hold the per-slot gauge key and its wall key.
     */
    static final class Attr {
        final String id;
        String key;             // the node's key
        String[] gauge;         // a slot's gauge key, or null
        String[] wall;          // a slot's wall key, or null
        Attr next;
        Attr(String id) { this.id = id; }
    }

    /**
     * A writer's memo for {@link #publishAttribution}: the ring ids and
     * evaluations of its last build, and the map it published, so an unchanged
     * input can skip the rebuild. Evaluations are compared by identity.
     */
    static final class AttrState {
        private final IdentityHashMap<LogisticsEval.NetEval, Boolean> lastEvals = new IdentityHashMap<>();
        private Set<String> lastRingIds = Set.of();
        private Map<ResourceLocation, Long2ObjectOpenHashMap<Attr>> lastPublished = null;

        void reset() {
            lastEvals.clear();
            lastRingIds = Set.of();
            lastPublished = null;
        }
    }

    private static final Object ATTR_LOCK = new Object();
    /** The writer allowed to publish into {@link #attr}. Guarded by {@link #ATTR_LOCK}. */
    private static AttrState attrOwner = null;

    /** One {@link ResourceLocation} per dimension name. */
    private static final ConcurrentHashMap<String, ResourceLocation> DIM_RL = new ConcurrentHashMap<>();

    // ----------------------------------------------------------------------
    // The event — kept raw and compact in the ring; JSON is built on read only.
    // ----------------------------------------------------------------------

    record Ev(long c, long t, byte k, String a, String b, String item, int n, String addr, int oid, String g) {}

    // ----------------------------------------------------------------------
    // Server tick — evict idle rings.
    // ----------------------------------------------------------------------

    static void serverTick(MinecraftServer server) {
        try {
            if (!TickControllerConfig.logisticsViewEnabled || LogisticsView.broken) {
                // Disabling, or a broken view, drops all rings and attribution every tick until
                // re-enabled.
                if (!RINGS.isEmpty() || active) clear();
                return;
            }
            if (server.overworld() != null) gameTime = server.overworld().getGameTime();
            // Evict once a second.
            if (gameTime % 20 != 0) return;
            long now = System.currentTimeMillis();
            // A ring lives until no promoted poll has arrived for VIEW_MS + GRACE_MS, that is 90
            // s.
            boolean removed = !RINGS.isEmpty() && RINGS.values().removeIf(r -> now - r.lastViewMs > VIEW_MS + GRACE_MS);
            boolean any = !RINGS.isEmpty();
            active = any;
            // An empty attribution map makes every hook return at its first test.
            if (!any && !attr.isEmpty()) {
                synchronized (ATTR_LOCK) { attr = Map.of(); }
            }
            if (removed) LogisticsEncoder.wake();
            // Keep the rejection throttle map bounded.
            if (REJECTED.size() > 4096) REJECTED.clear();
        } catch (Throwable t) {
            logOnce(t);
        }
    }

    static void clear() {
        // The hook flag drops first, then attribution, so hooks stop before the rings vanish.
        active = false;
        synchronized (ATTR_LOCK) { attr = Map.of(); }
        RINGS.clear();
        REJECTED.clear();
        gameTime = 0L;
    }

    // ----------------------------------------------------------------------
    // Attribution — called by the view.
    // ----------------------------------------------------------------------

    /** Become the attribution writer and reset the map. */
    static void claimAttribution(AttrState st) {
        synchronized (ATTR_LOCK) {
            attrOwner = st;
            // Claiming empties the map, so nothing is recorded until the new owner publishes.
            attr = Map.of();
        }
    }

    /** Stop writing and empty the map — only if {@code st} is the current owner. */
    static void releaseAttribution(AttrState st) {
        synchronized (ATTR_LOCK) {
            if (attrOwner == st) {
                attrOwner = null;
                attr = Map.of();
            }
        }
    }

    /**
     * Publish a fresh attribution map from the evaluations of the watched rings.
     * Skipped when the ring ids and the evaluation objects are the same as last
     * time and the map is still the one this writer published.
     */
    static void publishAttribution(AttrState st, LogisticsModel.RawWorld w,
                                   Collection<LogisticsEval.NetEval> evals) {
        if (RINGS.isEmpty()) {
            // Reset the memo so the first call after rings reappear always rebuilds.
            if (!st.lastRingIds.isEmpty() || !st.lastEvals.isEmpty() || !attr.isEmpty()) {
                st.reset();
                // Only the owner may empty the map. Another writer's published map is left alone.
                synchronized (ATTR_LOCK) { if (attrOwner == st) attr = Map.of(); }
            }
            return;
        }
        // Only evaluations of live rings are attributed.
        Set<String> ids = new HashSet<>(RINGS.keySet());
        List<LogisticsEval.NetEval> watched = new ArrayList<>();
        for (LogisticsEval.NetEval ev : evals) if (ids.contains(ev.id())) watched.add(ev);
        // Identity checks only. If the published map was replaced by a claim, a release or another
        // writer, attr no longer equals lastPublished and the map is rebuilt.
        boolean same = attr == st.lastPublished && ids.equals(st.lastRingIds)
                && watched.size() == st.lastEvals.size();
        if (same) for (LogisticsEval.NetEval ev : watched) if (!st.lastEvals.containsKey(ev)) { same = false; break; }
        if (same) return;
        st.lastRingIds = ids;
        st.lastEvals.clear();
        for (LogisticsEval.NetEval ev : watched) st.lastEvals.put(ev, Boolean.TRUE);
        // Build into a fresh local structure and publish once.
        HashMap<ResourceLocation, Long2ObjectOpenHashMap<Attr>> out = new HashMap<>();
        List<String> gdims = w.dims();
        for (LogisticsEval.NetEval ev : watched) {
            String id = ev.id();
            for (LogisticsEval.NodeV n : ev.nodes) {
                int gd = n.raw.dim();
                // Nodes whose dimension index is outside the world's dimension list are skipped.
                if (gd < 0 || gd >= gdims.size()) continue;
                // An unparsable dimension name still gets an entry, filed under ctc:invalid. It is
                // cached per name.
                ResourceLocation rl = DIM_RL.computeIfAbsent(gdims.get(gd), dimName -> {
                    ResourceLocation r = ResourceLocation.tryParse(dimName);
                    return r != null ? r : ResourceLocation.fromNamespaceAndPath("ctc", "invalid");
                });
                Long2ObjectOpenHashMap<Attr> m = out.computeIfAbsent(rl, k -> new Long2ObjectOpenHashMap<>());
                long pos = n.raw.pos();
                Attr head = m.get(pos);
                Attr a = head;
                while (a != null && !a.id.equals(id)) a = a.next;
                if (a == null) {
                    a = new Attr(id);
                    a.next = head;
                    m.put(pos, a);
                }
                if (n.raw instanceof LogisticsModel.GaugeRaw g) {
                    // Slot-indexed: a position can hold up to four gauges.
                    int s = g.slot();
                    // Slots outside 0..3 are ignored. Slot arrays are allocated in pairs, so wall
                    // is non-null whenever gauge is.
                    if (s >= 0 && s <= 3) {
                        if (a.gauge == null) {
                            a.gauge = new String[4];
                            a.wall = new String[4];
                        }
                        a.gauge[s] = n.key;
                        a.wall[s] = n.wall != null ? n.wall.key : null;
                    }
                } else if (a.key == null) {
                    a.key = n.key;
                }
            }
        }
        Map<ResourceLocation, Long2ObjectOpenHashMap<Attr>> pub = Collections.unmodifiableMap(out);
        // Publish only while this writer still owns the map.
        synchronized (ATTR_LOCK) {
            // A writer that lost ownership since it started discards its build. lastPublished
            // stays unchanged, so its next call rebuilds rather than trusting the memo.
            if (attrOwner != st) return;
            attr = pub;
        }
        st.lastPublished = pub;
    }

    // ----------------------------------------------------------------------
    // Read path.
    // ----------------------------------------------------------------------

    /** A placeholder answer the client treats as "retry with the same cursor". */
    static LogisticsPublicData.Encoded pending(long cursor) {
        // A negative cursor is sent as 0. lost is always 0 here.
        String json = "{\"cursor\":" + Math.max(0L, cursor) + ",\"gameTime\":" + gameTime
                + ",\"events\":[],\"lost\":0,\"pending\":true}";
        return new LogisticsPublicData.Encoded(json.getBytes(StandardCharsets.UTF_8), null, "\"fp\"", 0L);
    }

    /**
     * Read events after {@code cursor} (or a snapshot when the cursor is unknown).
     *
     * @param promoted this poll counts as presence: it creates the ring if it is
     *     missing (within the {@link #MAX_RINGS} cap) and keeps it alive.
     */
    static LogisticsPublicData.Encoded read(String id, long cursor, boolean promoted) {
        long now = System.currentTimeMillis();
        Ring r = RINGS.get(id);
        boolean full = false;
        if (r == null && promoted) {
            if (RINGS.size() < MAX_RINGS) {
                // Starting one past the global high-water keeps cursors unique across rings, so a
                // cursor from one ring is never "known" in a ring created later.
                r = RINGS.computeIfAbsent(id, k -> new Ring(k, HIGH.get() + 1, now));
                LogisticsEncoder.wake();
            } else {
                full = true;
            }
        }
        long gt = gameTime;
        if (r == null) {
            // With no ring, the cursor is echoed back with no events. full tells the client the
            // MAX_RINGS cap refused creation.
            return encode(Math.max(0L, cursor), gt, new Ev[0], 0L, full);
        }
        // Any read of an existing ring turns the hooks' global flag back on until the next
        // eviction pass.
        active = true;
        if (promoted) r.lastViewMs = now;

        Ev[] out;
        long newCursor;
        long lost = 0;
        synchronized (r) {
            long head = r.next - 1;
            // These are the slots not yet overwritten. Example: first = 1000, next = 3500 gives
            // oldest = 1452 and head = 3499, which is exactly RING_SIZE events.
            long oldest = Math.max(r.first, r.next - RING_SIZE);
            // A cursor counts as known only inside [first − 1, head]. first − 1 is what a snapshot
            // of an empty ring hands out. Zero, a negative value, or a cursor from another ring or
            // an older range falls outside, and the reply becomes a fresh snapshot.
            final boolean known = cursor > 0 && cursor >= r.first - 1 && cursor <= head;
            if (!known) {
                // Snapshot: walk back from the head, bounded by count and by age.
                final long cutoff = gt - RECENT_TICKS;
                long s = head;
                // The snapshot is bounded both ways: at most MAX_EVENTS, and nothing older than
                // RECENT_TICKS (600 ticks, 30 s at 20 ticks per second). A null slot also stops
                // the walk.
                while (s >= oldest && head - s < MAX_EVENTS) {
                    Ev e = r.buf[(int) (s & RING_MASK)];
                    if (e == null || e.t() < cutoff) break;
                    s--;
                }
                // s ends on the first slot excluded. Example: head = 99 and s = 89 gives the ten
                // events 90..99.
                int count = (int) (head - s);
                out = new Ev[count];
                for (int i = 0; i < count; i++) out[i] = r.buf[(int) ((s + 1 + i) & RING_MASK)];
                // The head is returned even when the snapshot is empty. On an empty ring that is
                // first − 1, which the next poll treats as known.
                newCursor = head;
            } else {
                long start = cursor + 1;
                // If `start` was overwritten, report the gap and jump to the first live event.
                if (start < oldest) {
                    lost = oldest - start;
                    start = oldest;
                }
                int count = (int) Math.min(MAX_EVENTS, head - start + 1);
                out = new Ev[Math.max(0, count)];
                for (int i = 0; i < out.length; i++) out[i] = r.buf[(int) ((start + i) & RING_MASK)];
                // With nothing new, the client keeps its cursor.
                newCursor = out.length > 0 ? out[out.length - 1].c() : cursor;
            }
        }
        return encode(newCursor, gt, out, lost, false);
    }

    private static LogisticsPublicData.Encoded encode(long cursor, long gt, Ev[] events, long lost, boolean full) {
        StringWriter sw = new StringWriter(64 + events.length * 160);
        try (JsonWriter jw = new JsonWriter(sw)) {
            jw.setHtmlSafe(false);
            jw.setSerializeNulls(true);
            jw.beginObject();
            jw.name("cursor").value(cursor);
            jw.name("gameTime").value(gt);
            jw.name("events").beginArray();
            for (Ev e : events) {
                if (e == null) continue;
                jw.beginObject();
                jw.name("c").value(e.c());
                jw.name("t").value(e.t());
                // The kind byte indexes KIND, so every K_ constant needs a name at the same
                // position.
                jw.name("k").value(KIND[e.k()]);
                jw.name("a").value(e.a());
                jw.name("b").value(e.b());
                jw.name("item").value(e.item());
                jw.name("n").value(e.n());
                jw.name("addr").value(e.addr());
                // Integer.MIN_VALUE means no order id, and is written as JSON null.
                if (e.oid() == Integer.MIN_VALUE) jw.name("oid").nullValue();
                else jw.name("oid").value(e.oid());
                // Omitted outright when unresolved.
                if (e.g() != null) jw.name("g").value(e.g());
                jw.endObject();
            }
            jw.endArray();
            jw.name("lost").value(lost);
            if (full) jw.name("full").value(true);
            jw.endObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] json = sw.toString().getBytes(StandardCharsets.UTF_8);
        // The tag names the newest cursor delivered.
        String tag = "\"f" + Long.toHexString(cursor) + "\"";
        // Tiny responses are not worth compressing.
        byte[] gz = null;
        // Below 1 KiB only the plain bytes are produced. gz stays null, as it does when
        // compression fails.
        if (json.length >= 1024) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream(json.length / 4 + 64);
                try (GZIPOutputStream g = new GZIPOutputStream(bo)) {
                    g.write(json);
                }
                gz = bo.toByteArray();
            } catch (IOException ignored) {
                gz = null;
            }
        }
        return new LogisticsPublicData.Encoded(json, gz, tag, cursor);
    }

    // ----------------------------------------------------------------------
    // Ledger — aggregations over a ring's recent past.
    // ----------------------------------------------------------------------

    /**
     * {@code [delivered, rejected, busy, packed, truncated]} counts over the last
     * 1200 ticks. Returns null if the ring is gone. The last slot is 1 when the
     * ring no longer holds the whole window.
     */
    static int[] perMinute(String id, long gt) {
        Ring r = RINGS.get(id);
        if (r == null) return null;
        int[] out = new int[5];
        // 1200 ticks is one minute at 20 ticks per second.
        long cutoff = gt - 1200;
        synchronized (r) {
            long oldest = Math.max(r.first, r.next - RING_SIZE);
            long s = r.next - 1;
            while (s >= oldest) {
                Ev e = r.buf[(int) (s & RING_MASK)];
                if (e == null || e.t() < cutoff) break;
                switch (e.k()) {
                    case K_DELIVERED -> out[0]++;
                    case K_REJECTED -> out[1]++;
                    case K_BUSY -> out[2]++;
                    case K_PACKED -> out[3]++;
                    default -> {}
                }
                s--;
            }
            // Older events of the window were overwritten.
            if (s < oldest && oldest > r.first) out[4] = 1;
        }
        return out;
    }

    /** A request key: origin node key and address (address may be null, sorted last). */
    record ReqKey(String origin, String addr) implements Comparable<ReqKey> {
        @Override
        public int compareTo(ReqKey o) {
            int c = origin.compareTo(o.origin);
            if (c != 0) return c;
            // A null address sorts after every non-null one. Two nulls compare equal.
            return addr == null ? (o.addr == null ? 0 : 1) : (o.addr == null ? -1 : addr.compareTo(o.addr));
        }
    }

    /**
     * Request counts per origin/address and rejection counts per address for one
     * ring over the window {@code (from, to]}.
     */
    record Top(Map<ReqKey, int[]> req, Map<String, int[]> rej) {}

    /** Single-pass scan over a ring's recent past. */
    static Top top(String id, long from, long to) {
        Ring r = RINGS.get(id);
        if (r == null) return null;
        HashMap<ReqKey, int[]> req = new HashMap<>();
        HashMap<String, int[]> rej = new HashMap<>();
        synchronized (r) {
            long oldest = Math.max(r.first, r.next - RING_SIZE);
            for (long s = r.next - 1; s >= oldest; s--) {
                Ev e = r.buf[(int) (s & RING_MASK)];
                // The walk runs from newest to oldest and stops at the first event at or before
                // from. Events after to are skipped, not counted.
                if (e == null || e.t() <= from) break;
                if (e.t() > to) continue;
                if (e.k() == K_REQ && e.a() != null) {
                    req.computeIfAbsent(new ReqKey(e.a(), e.addr()), k -> new int[1])[0]++;
                } else if (e.k() == K_REJECTED) {
                    rej.computeIfAbsent(e.addr(), k -> new int[1])[0]++;
                }
            }
        }
        return new Top(req, rej);
    }

    // ----------------------------------------------------------------------
    // Per-thread context, set around the calls whose events need a requester,
    // panel or packager to attribute them.
    // ----------------------------------------------------------------------

    private static final class Ctx {
        Level reqLevel;
        long reqPos = Long.MIN_VALUE; // active requester block, or MIN_VALUE
        long reqTick = -1;
        int reqDepth;
        FactoryPanelBehaviour panel;
        long panelTick = -1;
        /** The panel of the promise scope — kept apart from {@link #panel}. */
        FactoryPanelBehaviour promisePanel;
        long promiseTick = -1;
        /** The packager of the current arrivals scope. */
        PackagerBlockEntity arrivals;
        long arrivalsTick = -1;
    }

    private static final ThreadLocal<Ctx> CTX = ThreadLocal.withInitial(Ctx::new);

    /** Opens the requester scope; nested entries within the same tick only count depth. */
    public static void requesterEnter(BlockEntity be) {
        Level l = be.getLevel();
        if (l == null || l.isClientSide()) return;
        Ctx c = CTX.get();
        long t = l.getGameTime();
        // A depth left over from an earlier tick (an enter without its exit) is discarded rather
        // than leaving the scope stuck open.
        if (c.reqTick != t) c.reqDepth = 0; // stale tick — reset
        if (c.reqDepth++ == 0) {
            c.reqLevel = l;
            c.reqPos = be.getBlockPos().asLong();
            c.reqTick = t;
        }
    }

    public static void requesterExit() {
        Ctx c = CTX.get();
        // An exit with no matching enter is ignored. Only the outermost exit closes the scope.
        if (c.reqDepth > 0 && --c.reqDepth == 0) {
            c.reqLevel = null;
            c.reqPos = Long.MIN_VALUE;
            c.reqTick = -1;
        }
    }

    /** Opens the panel scope for requests issued by a factory panel. */
    public static void panelEnter(FactoryPanelBehaviour p) {
        Level l = p.getWorld();
        if (l == null || l.isClientSide()) return;
        Ctx c = CTX.get();
        c.panel = p;
        c.panelTick = l.getGameTime();
    }

    public static void panelExit() {
        Ctx c = CTX.get();
        c.panel = null;
        c.panelTick = -1;
    }

    /** Opens the promise scope used to attribute expired promises. */
    public static void promiseEnter(FactoryPanelBehaviour p) {
        Level l = p.getWorld();
        if (l == null || l.isClientSide()) return;
        Ctx c = CTX.get();
        c.promisePanel = p;
        c.promiseTick = l.getGameTime();
    }

    public static void promiseExit() {
        Ctx c = CTX.get();
        c.promisePanel = null;
        c.promiseTick = -1;
    }

    /** Opens the arrivals scope used to attribute resolved promises. */
    public static void arrivalsEnter(PackagerBlockEntity pk) {
        Level l = pk.getLevel();
        if (l == null || l.isClientSide()) return;
        Ctx c = CTX.get();
        c.arrivals = pk;
        c.arrivalsTick = l.getGameTime();
    }

    public static void arrivalsExit() {
        Ctx c = CTX.get();
        c.arrivals = null;
        c.arrivalsTick = -1;
    }

    // ----------------------------------------------------------------------
    // Hook entry points — each tests the attribution map first.
    // ----------------------------------------------------------------------

    /** Requests were issued to packagers (K_REQ). */
    public static void requests(Multimap<PackagerBlockEntity, PackagingRequest> m) {
        if (m == null || m.isEmpty() || attr.isEmpty()) return; // hot path
        int budget = MAX_PER_CALL; // a huge order cannot flood the ring
        Ctx c = CTX.get();
        for (Map.Entry<PackagerBlockEntity, Collection<PackagingRequest>> e : m.asMap().entrySet()) {
            PackagerBlockEntity pk = e.getKey();
            Level l = pk == null ? null : pk.getLevel();
            if (l == null || l.isClientSide()) continue;
            long t = l.getGameTime();
            long reqPos = Long.MIN_VALUE;
            int reqSlot = -1;
            // The requester scope wins over the panel scope. Either one counts only for the
            // current tick and the same level.
            if (c.reqTick == t && c.reqPos != Long.MIN_VALUE && c.reqLevel == l) {
                reqPos = c.reqPos;
            } else if (c.panelTick == t && c.panel != null && c.panel.getWorld() == l) {
                reqPos = c.panel.blockEntity.getBlockPos().asLong();
                reqSlot = c.panel.getPanelPosition().slot().ordinal();
            }
            long pp = pk.getBlockPos().asLong();
            for (PackagingRequest r : e.getValue()) {
                // The budget is shared by all packagers in the call. Once it is spent, everything
                // left is dropped, not just this packager's requests.
                if (budget-- <= 0) return;
                ItemStack it = r.item();
                int oid = r.orderId();
                if (reqPos != Long.MIN_VALUE) {
                    // Requester at a, packager at b.
                    emit(K_REQ, l, reqPos, reqSlot, pp, -1, itemId(it), r.getCount(), cap(r.address()), oid);
                } else {
                    // No requester context — attribute by the packager alone.
                    emit(K_REQ, l, pp, -1, Long.MIN_VALUE, -1, itemId(it), r.getCount(), cap(r.address()), oid);
                }
            }
        }
    }

    /** A packager refused work because it was occupied (K_BUSY). */
    public static void busy(PackagerBlockEntity pk) {
        if (pk == null || attr.isEmpty()) return; // hot path gate
        Level l = pk.getLevel();
        if (l == null || l.isClientSide()) return;
        long t = l.getGameTime();
        Ctx c = CTX.get();
        long pp = pk.getBlockPos().asLong();
        if (c.reqTick == t && c.reqPos != Long.MIN_VALUE && c.reqLevel == l) {
            emit(K_BUSY, l, pp, -1, c.reqPos, -1, null, 0, null, Integer.MIN_VALUE);
        } else if (c.panelTick == t && c.panel != null && c.panel.getWorld() == l) {
            emit(K_BUSY, l, pp, -1, c.panel.blockEntity.getBlockPos().asLong(),
                    c.panel.getPanelPosition().slot().ordinal(), null, 0, null, Integer.MIN_VALUE);
        } else {
            emit(K_BUSY, l, pp, -1, Long.MIN_VALUE, -1, null, 0, null, Integer.MIN_VALUE);
        }
    }

    /**
     * A package was formed (K_PACKED). Diffs the held box and exit queue against
     * the state before packing so only newly produced boxes are recorded.
     */
    public static void packed(PackagerBlockEntity pk, ItemStack heldBefore, int queueBefore) {
        if (attr.isEmpty()) return; // hot path gate
        Level l = pk.getLevel();
        if (l == null || l.isClientSide()) return;
        long pp = pk.getBlockPos().asLong();
        if (!hasAttr(l, pp)) return;

        ItemStack held = pk.heldBox;
        // held is compared by reference: a box already held before packing is not recorded again.
        if (held != null && held != heldBefore && !held.isEmpty()) {
            box(K_PACKED, l, pp, Long.MIN_VALUE, held);
        }
        List<BigItemStack> q = pk.queuedExitingPackages;
        if (q == null) return;
        // Only entries appended after queueBefore are new, and at most eight are recorded per
        // call.
        for (int i = Math.max(0, queueBefore), size = q.size(), budget = 8; i < size && budget-- > 0; i++) {
            BigItemStack b = q.get(i);
            if (b != null && b.stack != null && !b.stack.isEmpty()) box(K_PACKED, l, pp, Long.MIN_VALUE, b.stack);
        }
    }

    /**
     * A box was unwrapped at a packager (K_DELIVERED) or refused (K_REJECTED).
     * Simulated successes and attempts while the packager is animating are
     * skipped; rejections are throttled per packager.
     */
    public static void unwrapped(PackagerBlockEntity pk, ItemStack box, boolean simulate, boolean ok) {
        if (box == null || box.isEmpty() || attr.isEmpty()) return; // hot path gate
        // Simulated runs record nothing, except a simulated refusal while the packager is idle.
        if (simulate && (ok || pk.animationTicks > 0)) return;
        // A real refusal during animation is not recorded.
        if (!simulate && !ok && pk.animationTicks > 0) return;
        Level l = pk.getLevel();
        if (l == null || l.isClientSide()) return;
        long pos = pk.getBlockPos().asLong();

        if (!ok) {
            if (!hasAttr(l, pos)) return;
            long t = l.getGameTime();
            // put stores the new stamp and returns the old one. Inside the window the old stamp is
            // restored, so the window runs from the first rejection, not the latest.
            Long last = REJECTED.put(pk, t);
            if (last != null && t - last >= 0 && t - last < RATE_TICKS) {
                // Still inside the throttle window: keep the earlier stamp.
                REJECTED.put(pk, last);
                return;
            }
        }

        box(ok ? K_DELIVERED : K_REJECTED, l, pos, Long.MIN_VALUE, box);
    }

    /** Last rejection tick per packager. */
    private static final Map<PackagerBlockEntity, Long> REJECTED = Collections.synchronizedMap(new WeakHashMap<>());

    /** A package was sent from a port onto a chain (K_TO_CHAIN). */
    public static void toChain(Level l, BlockPos port, BlockPos rel, ItemStack box) {
        if (l == null || l.isClientSide() || port == null || rel == null || attr.isEmpty()) return; // hot
        box(K_TO_CHAIN, l, port.asLong(), port.offset(rel).asLong(), box);
    }

    /** A package left a chain at an offset position (K_FROM_CHAIN). */
    public static void fromChain(BlockEntity chain, BlockPos off, ItemStack box) {
        if (chain == null || off == null || attr.isEmpty()) return; // hot
        Level l = chain.getLevel();
        if (l == null || l.isClientSide()) return;
        BlockPos p = chain.getBlockPos();
        box(K_FROM_CHAIN, l, p.asLong(), p.offset(off).asLong(), box);
    }

    /** A package was dropped at a port (K_DROPPED). */
    public static void dropped(BlockEntity port, ItemStack stack) {
        if (port == null || stack == null || stack.isEmpty() || attr.isEmpty()) return; // hot
        Level l = port.getLevel();
        if (l == null || l.isClientSide()) return;
        box(K_DROPPED, l, port.getBlockPos().asLong(), Long.MIN_VALUE, stack);
    }

    /** A promise expired inside the current tick's promise scope (K_PROMISE_EXPIRED). */
    public static void promiseExpired(RequestPromise p) {
        if (p == null || attr.isEmpty()) return; // hot
        Ctx c = CTX.get();
        FactoryPanelBehaviour panel = c.promisePanel;
        // Expiries outside a promise scope cannot be attributed and are dropped.
        if (panel == null) return; // no promise scope
        Level l = panel.getWorld();
        if (l == null || l.isClientSide()) return;
        // A scope opened in an earlier tick and never closed is ignored.
        if (c.promiseTick != l.getGameTime()) return; // stale scope
        BigItemStack s = p.promisedStack;
        emit(K_PROMISE_EXPIRED, l, panel.blockEntity.getBlockPos().asLong(),
                panel.getPanelPosition().slot().ordinal(),
                Long.MIN_VALUE, -1,
                s == null ? null : itemId(s.stack),
                s == null ? 0 : s.count,
                null, Integer.MIN_VALUE);
    }

    /**
     * A promise was resolved by {@code amount} inside the current tick's arrivals
     * scope (K_PROMISE_RESOLVED); the count is clamped to the promised count.
     */
    public static void promiseResolved(RequestPromise p, int amount) {
        if (p == null || attr.isEmpty()) return; // hot
        Ctx c = CTX.get();
        PackagerBlockEntity pk = c.arrivals;
        if (pk == null) return;          // no arrivals scope
        Level l = pk.getLevel();
        if (l == null || l.isClientSide()) return;
        if (c.arrivalsTick != l.getGameTime()) return; // stale scope
        BigItemStack s = p.promisedStack;
        // Example: amount 10 against 6 promised records 6. A negative amount records 0.
        int n = s == null ? 0 : Math.max(0, Math.min(amount, s.count));
        emit(K_PROMISE_RESOLVED, l, pk.getBlockPos().asLong(),
                -1, Long.MIN_VALUE, -1,
                s == null ? null : itemId(s.stack),
                n, null, Integer.MIN_VALUE);
    }

    // ----------------------------------------------------------------------
    // Emit helpers.
    // ----------------------------------------------------------------------

    /** True when this position is attributed to some ring in this dimension. */
    private static boolean hasAttr(Level l, long pos) {
        Long2ObjectOpenHashMap<Attr> m = attr.get(l.dimension().location());
        return m != null && m.containsKey(pos);
    }

    /**
     * Emit an event for a box: reads its contents (first item and total count),
     * address and order id. Does nothing unless a or b is attributed.
     */
    private static void box(byte k, Level l, long posA, long posB, ItemStack box) {
        Long2ObjectOpenHashMap<Attr> m = attr.get(l.dimension().location());
        // The cheap position test comes before reading package contents.
        if (m == null || !(m.containsKey(posA) || posB != Long.MIN_VALUE && m.containsKey(posB))) return;
        String item = null;
        int n = 0;
        String addr = null;
        int oid = Integer.MIN_VALUE;
        if (box != null && !box.isEmpty()) {
            ItemContainerContents cc = box.get(AllDataComponents.PACKAGE_CONTENTS);
            if (cc != null) {
                // item is the first non-empty stack's id; n totals all stacks. Example: 32 iron +
                // 16 gold gives iron and 48.
                for (ItemStack s : cc.nonEmptyItems()) {
                    if (item == null) item = itemId(s);
                    n += s.getCount();
                }
            } else {
                item = itemId(box);
                n = box.getCount();
            }
            String a = PackageItem.getAddress(box);
            addr = a != null && !a.isEmpty() ? cap(a) : null;
            int o = PackageItem.getOrderId(box);
            // A package order id of -1 means none, stored as Integer.MIN_VALUE.
            if (o != -1) oid = o;
        }
        emit(k, l, posA, -1, posB, -1, item, n, addr, oid);
    }

    /**
     * Add one event to each ring attributing position a and/or b.
     *
     * @param slotA the panel slot at a, or −1
     * @param oid {@link Integer#MIN_VALUE} when the package carries none.
     */
    private static void emit(byte k, Level l, long posA, int slotA, long posB, int slotB,
                             String item, int n, String addr, int oid) {
        Map<ResourceLocation, Long2ObjectOpenHashMap<Attr>> map = attr; // snapshot
        Long2ObjectOpenHashMap<Attr> m = map.get(l.dimension().location());
        if (m == null) return;
        // Long.MIN_VALUE marks "no position" on either side.
        Attr a = posA == Long.MIN_VALUE ? null : m.get(posA);
        Attr b = posB == Long.MIN_VALUE ? null : m.get(posB);
        if (a == null && b == null) return;
        long t = l.getGameTime();

        // Rings attributing a: one event each, with b's key when the same ring also attributes b.
        for (Attr x = a; x != null; x = x.next) {
            Ring r = RINGS.get(x.id);
            if (r == null) continue;
            String ka = keyOf(x, slotA);
            if (ka == null) continue;
            Attr y = find(b, x.id);
            String g = ownGauge(x, slotA);
            // When a's slot has no walled gauge, the gauge is taken from b's side.
            if (g == null && y != null) g = ownGauge(y, slotB);
            r.add(t, k, ka, y == null ? null : keyOf(y, slotB),
                    item, n, addr, oid, g);
        }
        // B-only rings.
        for (Attr y = b; y != null; y = y.next) {
            // Rings already served by the a loop are skipped, so no ring records the event twice.
            if (find(a, y.id) != null) continue;
            Ring r = RINGS.get(y.id);
            if (r == null) continue;
            String kb = keyOf(y, slotB);
            if (kb == null) continue;
            r.add(t, k, kb, null, item, n, addr, oid, ownGauge(y, slotB));
        }
    }

    /** The gauge key of a slot that has a wall, else null. */
    private static String ownGauge(Attr x, int slot) {
        // A gauge key is returned only for a slot that has a wall.
        if (slot >= 0 && slot < 4 && x.gauge != null && x.wall[slot] != null) {
            return x.gauge[slot];
        }
        return null;
    }

    /** The entry of ring {@code id} in an attribution chain, or null. */
    private static Attr find(Attr chain, String id) {
        for (Attr x = chain; x != null; x = x.next) if (x.id.equals(id)) return x;
        return null;
    }

    /** The key for a position: a gauge slot's wall key, else its gauge key, else the node key. */
    private static String keyOf(Attr x, int slot) {
        // With gauge arrays present, a slot with neither wall nor gauge key yields null, and emit
        // then skips that ring.
        if (slot >= 0 && slot < 4 && x.gauge != null) {
            String w = x.wall[slot];
            return w != null ? w : x.gauge[slot];
        }
        return x.key;
    }

    private static final ConcurrentHashMap<Item, String> ITEM_IDS = new ConcurrentHashMap<>();

    private static String itemId(ItemStack s) {
        if (s == null || s.isEmpty()) return null;
        Item it = s.getItem();
        String id = ITEM_IDS.get(it);
        // Concurrent misses compute the same registry key, so a lost race only repeats work.
        if (id == null) {
            id = BuiltInRegistries.ITEM.getKey(it).toString();
            ITEM_IDS.put(it, id);
        }
        return id;
    }

    private static String cap(String s) {
        if (s == null || s.isEmpty()) return null;
        return s.length() <= MAX_STR ? s : s.substring(0, MAX_STR);
    }

    private static volatile boolean errorLogged = false;

    public static void logOnce(Throwable t) {
        if (errorLogged) return;
        errorLogged = true;
        try {
            CreateTickController.LOGGER.warn(
                    "[CTC] Logistics flows: a hook failed (ignored, logged once): {}", t.toString());
        } catch (Throwable ignored) {
        }
    }
}
