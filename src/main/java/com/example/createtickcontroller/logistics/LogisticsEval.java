package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

/**
 * Turns a {@link LogisticsModel.RawNet} plus its {@link LogisticsModel.RawWorld} into the evaluated view: typed nodes with per-gauge state and cost, the demand-wall grouping,
 * the derived edges, chain component ids, address rollups, stations and the net-wide aggregates.
 */
final class LogisticsEval {
    /** Minimum number of connected same-face gauge blocks that form a demand wall. */
    static final int WALL_MIN_BLOCKS = 4;

    private LogisticsEval() {}

    /** State order for the wall composition summary. */
    static final String[] STATES = {"satisfied", "promised", "waiting", "redstone", "looping", "failing", "requesting", "idle", "unconfigured"};

    static int stateIndex(String state) {
        for (int i = 0; i < STATES.length; i++) if (STATES[i].equals(state)) return i;
        // Any state not listed, including null, falls back to "idle", which must stay second to
        // last in STATES for this index to hold.
        return STATES.length - 2; // idle
    }

    static final int MAX_ADDRESSES = 256;
    static final int MAX_ADDR_NODES = 50;
    static final int MAX_FILTERS = 256;
    /** Global match budget per net: past it, remaining addresses are marked unchecked. */
    static final int MAX_MATCH_WORK = 20_000;
    /** Maximum displayed length of an address. */
    static final int DISPLAY_MAX = 64;

    // ---------------------------------------------------------------- model

    /** One node of the derived view: a {@link LogisticsModel.Raw} plus live state, load and cached derivations. */
    static final class NodeV {
        final LogisticsModel.Raw raw;
        final String key;
        final int type;
        final int ldim; // local dim index
        final int x, y, z;
        double blockUs; // cost of the containing block
        double us;    // attributed cost (gauges: split per panel in the block)
        String state;    // gauges only; else null
        double sentPerS;
        double okPerS;
        double failPerS;
        double busyPerS;
        boolean looping;  // 3 windows with okEffects advancing, nothing sent and no failures
        boolean failing;  // at least 3 failures in the last 6 windows with nothing sent
        String loopCause; // "packagerBusy" or null
        int failSum;      // failures summed over the last 6 windows
        String probeKey;  // gauges only
        Wall wall;    // gauges belonging to a demand wall
        String invKey;      // pack: its backing inventory
        String chainKey;    // chain ports: the chain node it belongs to
        String packBelowKey; // ports: the packager node one block below
        String foreign;
        boolean orphan;
        /** Chain nodes only: the route table of this chain. */
        LogisticsModel.RouteTable routes;
        /** Connected-component id over chains (-1 when none). */
        int comp = -1;

        NodeV(LogisticsModel.Raw raw, String key, int ldim) {
            this.raw = raw;
            this.key = key;
            this.type = raw.type();
            this.ldim = ldim;
            long p = raw.pos();
            this.x = BlockPos.getX(p);
            this.y = BlockPos.getY(p);
            this.z = BlockPos.getZ(p);
        }
    }

    /** A demand wall: a maximal 4-connected same-face sheet of gauge blocks. */
    static final class Wall {
        String key;
        int ldim;
        String facing;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int blocks;                            // distinct wall blocks
        final int[] summary = new int[STATES.length];
        double costUs;                     // summed once per wall block
        final ArrayList<NodeV> panels = new ArrayList<>();
    }

    /** A derived edge. {@code packages}, {@code cap} and {@code len} are filled for chain edges only. */
    record EdgeV(String a, String b, String k, int amt, boolean ok, int packages, int cap, float len) {
        EdgeV(String a, String b, String k, int amt, boolean ok) {
            // Non-chain edges carry -1 for packages, capacity and length.
            this(a, b, k, amt, ok, -1, -1, -1f);
        }
    }

    /** One address rollup. */
    static final class AddrV {
        final String addr;
        /**
         * nSenders and nReceivers keep the true totals when these lists are capped.
         */
        final ArrayList<NodeV> senders = new ArrayList<>(); // capped (MAX_ADDR_NODES)
        final ArrayList<NodeV> receivers = new ArrayList<>(); // capped (MAX_ADDR_NODES)
        int nSenders;   // true counts (the capped lists may be shorter)
        int nReceivers;
        boolean routable;
        boolean external;
        boolean wildcard;
        boolean unloaded;
        boolean spaces;
        boolean unchecked; // matching could not be completed for this address
        final BitSet senderDims = new BitSet(); // dims with a sender, set before the cap

        AddrV(String addr) { this.addr = addr; }
    }

    /** Per-thread evaluation context: the address matcher, a bounded glob cache, the train index and a bounded typo cache. */
    static final class Ctx {
        final AddressMatch match = new AddressMatch();
        /** Bounded LRU glob → Pattern cache. */
        final LinkedHashMap<String, Pattern> globs = new LinkedHashMap<>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Pattern> e) {
                // Access order means a get also refreshes an entry, so the least recently used
                // pattern is evicted past 512.
                return size() > 512;
            }
        };
        /** Train index, reused while the same train list is handed in. */
        TrainIndex trainIdx = null;
        /** Bounded LRU cache of typo lookups. */
        final LinkedHashMap<LogisticsDiagnostic.TypoKey, LogisticsDiagnostic.TypoHit> typos = new LinkedHashMap<>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<LogisticsDiagnostic.TypoKey, LogisticsDiagnostic.TypoHit> e) {
                return size() > LogisticsDiagnostic.MAX_TYPO_CACHE;
            }
        };
    }

    /** The calling thread's {@link Ctx}. */
    private static final ThreadLocal<Ctx> CTX = ThreadLocal.withInitial(Ctx::new);

    static Ctx ctx() {
        return CTX.get();
    }

    /** Maximum number of stations per net. */
    static final int MAX_STATIONS = 64;

    static final int ROBUST_MIN_NODES = 8;
    static final double ROBUST_FACTOR = 4.0;
    static final double ROBUST_MIN_BLOCKS = 32.0;

    /** An issue as derived. */
    static final class IssueV {
        final String rule;
        final int sev;
        final List<NodeV> nodes;
        final JsonObject evidence;
        final String hint;
        final String ident;
        /** Node-typed evidence fields by evidence name; {@code evidenceFor} rewrites these through the wall swap. */
        final Map<String, NodeV> evNodes;
        /** List-typed node evidence fields by evidence name. */
        final Map<String, List<NodeV>> evNodeLists;
        /** Ident of the issue this one is caused by, or null. */
        String causedBy;

        IssueV(String rule, int sev, List<NodeV> nodes, JsonObject evidence, String hint, String identKey, Map<String, NodeV> evNodes) {
            this(rule, sev, nodes, evidence, hint, identKey, evNodes, null);
        }

        IssueV(String rule, int sev, List<NodeV> nodes, JsonObject evidence, String hint, String identKey,
            Map<String, NodeV> evNodes, Map<String, List<NodeV>> evNodeLists) {
            this.rule = rule;
            this.sev = sev;
            this.nodes = nodes;
            this.evidence = evidence;
            this.hint = hint;
            // For example, rule "x" with no ident key and no nodes gives "x|net"; with nodes, the
            // first node's key is used instead.
            this.ident = rule + "|" + (identKey != null ? identKey : (nodes.isEmpty() ? "net" : nodes.get(0).key));
            this.evNodes = evNodes;
            this.evNodeLists = evNodeLists;
        }
    }

    /** One station in a net's derived view. */
    static final class StationV {
        final LogisticsModel.StationRaw ref;
        final String dimName; // dim name (nullable)
        final ArrayList<NodeV> postboxes = new ArrayList<>(); // capped (MAX_ADDR_NODES)
        /**
         * This stays -1 when no train list was handed in.
         */
        int trains = -1; // serving-train count, -1 = unknown
        int present = -1;  // trains currently at this station, -1 = unknown

        StationV(LogisticsModel.StationRaw ref, String dimName) {
            this.ref = ref;
            this.dimName = dimName;
        }
    }

    /** The evaluated view of one net. */
    static final class NetEval {
        LogisticsModel.RawNet raw;
        long gameTime;
        /** Wall-clock time this eval was built at. */
        final long builtMs = System.currentTimeMillis();
        /** Local dim index → dimension name. */
        List<String> dims;
        /** Global dim index → local dim index (-1 = dim without nodes). */
        int[] g2l;
        final ArrayList<NodeV> nodes = new ArrayList<>();
        final HashMap<String, NodeV> byKey = new HashMap<>();
        /** Probe panel key → gauge node. */
        final HashMap<String, NodeV> gaugeByProbeKey = new HashMap<>();
        final ArrayList<Wall> walls = new ArrayList<>();
        final HashMap<String, Wall> wallByKey = new HashMap<>();
        final ArrayList<EdgeV> edges = new ArrayList<>();
        final ArrayList<IssueV> issues = new ArrayList<>();
        final ArrayList<AddrV> addresses = new ArrayList<>();
        /** Per-rule issue counts. */
        final Map<String, int[]> ruleSummary = new LinkedHashMap<>();
        double costUs;
        int severity;
        int cLink, cPack, cGaugeBlocks, cGauges, cTicker, cReq, cCloth, cFrog, cPost, cChain;
        /** Primary local dim index (into {@link #dims}). */
        int primaryDim = -1;
        int[] center = {0, 0, 0};
        int[] bbox = {0, 0, 0, 0, 0, 0}; // x0,y0,z0,x1,y1,z1 in the primary dim
        String name;
        /** Stations of this net; capped MAX_STATIONS. */
        final ArrayList<StationV> stations = new ArrayList<>();
        /** This build's diagnostic findings. */
        List<LogisticsDiagnostic.Finding> diagnostic = List.of();
        /** Set when the diagnostic build returned null. */
        boolean diagnosticFailed;
        final HashMap<String, Long> routeMissing = new HashMap<>();
        /** Any train is a package train. */
        boolean pkgTrains;
        /** Lazy index "comp|address" → accepting ports of that component. */
        HashMap<String, List<NodeV>> portIndex;
        final HashMap<String, Long> portPersist = new HashMap<>();
        final HashMap<String, BottleneckRules.UnpackT> unpackSeen = new HashMap<>();
        int sleep;
        final HashMap<Integer, String> stoppedComp = new HashMap<>();
        /** Lazy package address → count. */
        HashMap<String, Integer> seenAddrs;
        /** Ground entries assigned to this net; empty when absent. */
        List<LogisticsModel.GroundRaw> ground = List.of();

        String id() {
            return raw.meta().id();
        }
    }

    // ---------------------------------------------------------------- keys

    static String key(char letter, int ldim, long pos, int slot) {
        // The key format is letter:ldim:x:y:z, with :slotName added for gauges. Because it uses
        // the local dim, keys are only comparable within one eval.
        StringBuilder sb = new StringBuilder(40).append(letter).append(':').append(ldim).append(':').append(BlockPos.getX(pos)).append(':').append(BlockPos.getY(pos)).append(':').append(BlockPos.getZ(pos));
        if (slot >= 0) sb.append(':').append(LogisticsModel.SLOT[slot]);
        return sb.toString();
    }

    static char letter(LogisticsModel.Raw r) {
        return LogisticsModel.LETTER[r.type()];
    }

    // ---------------------------------------------------------------- build

    /** Block cost (µs) of one block position by dim name. */
    interface CostLookup {
        double us(String dimName, long pos);
    }

    static NetEval build(LogisticsModel.RawNet rn, LogisticsModel.RawWorld w, List<LogisticsProbe.Window> win, CostLookup cost) {
        return build(rn, w, win, cost, null);
    }

    /**
     * @param prev the previous build's eval for the same net, or null
     */
    static NetEval build(LogisticsModel.RawNet rn, LogisticsModel.RawWorld w, List<LogisticsProbe.Window> win, CostLookup cost, NetEval prev) {
        NetEval ev = new NetEval();
        ev.raw = rn;
        ev.gameTime = w.gameTime();

        // --- local dim index: only dims this net touches, in global index order ---
        List<String> gdims = w.dims();
        boolean[] used = new boolean[gdims.size()];
        for (LogisticsModel.Raw r : rn.nodes()) if (r.dim() >= 0 && r.dim() < used.length) used[r.dim()] = true;
        ev.g2l = new int[gdims.size()];
        List<String> dims = new ArrayList<>();
        for (int i = 0; i < used.length; i++) {
            // Local indices are dense and keep global order; for example, with global dims [a, b,
            // c] and nodes only in 0 and 2, g2l is [0, -1, 1] and dims is [a, c].
            ev.g2l[i] = used[i] ? dims.size() : -1;
            if (used[i]) dims.add(gdims.get(i));
        }
        ev.dims = List.copyOf(dims);

        // --- nodes ---
        for (LogisticsModel.Raw r : rn.nodes()) {
            // Nodes whose dim is outside the world's dim list get no local index and are left out
            // of the whole eval.
            if (r.dim() < 0 || r.dim() >= ev.g2l.length) continue;
            int ld = ev.g2l[r.dim()];
            int slot = r instanceof LogisticsModel.GaugeRaw g ? g.slot() : -1;
            String k = key(letter(r), ld, r.pos(), slot);
            // The key is letter, local dim, position and slot, so a second raw node with the same
            // key is dropped and the first one wins.
            if (ev.byKey.containsKey(k)) continue; // duplicate safety
            NodeV n = new NodeV(r, k, ld);
            n.foreign = rn.foreign().get(r);
            n.orphan = n.foreign == null && rn.orphans().contains(r);
            if (r instanceof LogisticsModel.ChainRaw && !rn.routes().isEmpty()) n.routes = rn.routes().get(r);
            String dimName = gdims.get(r.dim());
            n.blockUs = cost.us(dimName, r.pos());
            // A gauge block's cost is shared across its panels so summing node costs counts each
            // block once; for example, 12 µs over 3 panels gives 4 µs each. Math.max keeps a zero
            // panel count from dividing by zero.
            n.us = r instanceof LogisticsModel.GaugeRaw g ? n.blockUs / Math.max(1, g.panelsInBlock()) : n.blockUs;
            ev.nodes.add(n);
            ev.byKey.put(k, n);
            if (r instanceof LogisticsModel.GaugeRaw g) {
                n.probeKey = LogisticsProbe.panelKey(dimName, r.pos(), LogisticsModel.SLOT_ENUM[g.slot()]);
                ev.gaugeByProbeKey.put(n.probeKey, n);
            }
        }

        // --- derived shortcuts ---
        for (NodeV n : ev.nodes) {
            if (n.raw instanceof LogisticsModel.PackRaw p) {
                // Long.MIN_VALUE marks an absent position here and in the port, link and gauge
                // fields below.
                if (p.invPos() != Long.MIN_VALUE) {
                    String ik = key('i', n.ldim, p.invPos(), -1);
                    if (ev.byKey.containsKey(ik)) n.invKey = ik;
                }
            } else if (n.raw instanceof LogisticsModel.PortRaw pr) {
                if (pr.targetKind() == LogisticsModel.TARGET_CHAIN && pr.chainPos() != Long.MIN_VALUE) {
                    String ck = key('n', n.ldim, pr.chainPos(), -1);
                    if (ev.byKey.containsKey(ck)) n.chainKey = ck;
                }
                if (pr.packBelow() != Long.MIN_VALUE) {
                    NodeV pk = ev.byKey.get(key('p', n.ldim, pr.packBelow(), -1));
                    // The packager below may be keyed under either letter, so 'p' is tried first,
                    // then 'r'.
                    if (pk == null) pk = ev.byKey.get(key('r', n.ldim, pr.packBelow(), -1));
                    if (pk != null) n.packBelowKey = pk.key;
                }
            }
        }

        // --- gauge stats from the probe windows ---
        int nw = win.size();
        for (NodeV n : ev.nodes) {
            if (n.raw instanceof LogisticsModel.GaugeRaw g) {
                gaugeStats(n, g, win, nw);
                // The state is set after the stats because it reads looping and failing.
                n.state = gaugeState(n, g);
            }
        }

        // --- wall grouping ---
        buildWalls(ev);

        // --- edges ---
        buildEdges(ev);

        // --- chain components ---
        chainComponents(ev);

        // --- addresses ---
        buildAddresses(ev, w);

        // --- stations ---
        buildStations(ev, w);

        // --- ground entries ---
        ev.ground = assignGround(rn, w);

        // --- bottleneck rules ---
        BottleneckRules.apply(ev, w, win, prev);

        // --- aggregates ---
        aggregates(ev);

        // --- diagnostic findings ---
        List<LogisticsDiagnostic.Finding> diag = LogisticsDiagnostic.build(ev, w);
        ev.diagnosticFailed = diag == null;
        ev.diagnostic = diag == null ? List.of() : diag;
        return ev;
    }

    /**
     * Keeps the ground entries whose nearest own port/packager/chain node (same dim, horizontal distance) is within {@link #GROUND_ASSIGN_DIST} and no farther than
     * any other net's nearest node. Returns the original list when all entries are kept.
     */
    static List<LogisticsModel.GroundRaw> assignGround(LogisticsModel.RawNet rn, LogisticsModel.RawWorld w) {
        List<LogisticsModel.GroundRaw> gl = rn.ground();
        // A null list becomes an empty list. The pending marker and an empty list are returned
        // unchanged, so callers can still compare them by identity.
        if (gl == null || gl == LogisticsModel.GROUND_PENDING || gl.isEmpty()) return gl == null ? List.of() : gl;
        long[] own = new long[gl.size()];
        long[] other = new long[gl.size()];
        Arrays.fill(own, Long.MAX_VALUE);
        Arrays.fill(other, Long.MAX_VALUE);
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (LogisticsModel.GroundRaw g : gl) {
            int x = BlockPos.getX(g.pos());
            int y = BlockPos.getY(g.pos());
            int z = BlockPos.getZ(g.pos());
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            z0 = Math.min(z0, z);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
            z1 = Math.max(z1, z);
        }
        int r = GROUND_ASSIGN_DIST;
        // Only nodes inside this box can be within reach of some entry. Filtering by it first
        // keeps the per-entry loop small.
        int[] box = {x0 - r, Integer.MIN_VALUE, z0 - r, x1 + r, Integer.MAX_VALUE, z1 + r}; // x,y,z lo then hi: ground bbox ± r horizontally, no vertical bound
        groundDist(rn, gl, own, box);
        UUID me = rn.meta() != null ? rn.meta().uuid() : null;
        if (w.nets() != null) for (LogisticsModel.RawNet o : w.nets().values())
            if (o != null && o != rn && (me == null || o.meta() == null || !me.equals(o.meta().uuid()))) groundDist(o, gl, other, box);
        // The limit is compared against squared distances; with 48 this gives 2304, in long to
        // match the squared sums.
        long max = (long) r * r;
        ArrayList<LogisticsModel.GroundRaw> out = new ArrayList<>(gl.size());
        // Ties go to this net. An entry with no own node in range keeps Long.MAX_VALUE and is
        // dropped.
        for (int i = 0; i < gl.size(); i++) if (own[i] <= max && own[i] <= other[i]) out.add(gl.get(i));
        // When nothing was filtered, the input list itself is returned, not a copy.
        return out.size() == gl.size() ? gl : out;
    }

    /** Min squared horizontal distance from each ground entry to the net's own port, packager and chain nodes inside the box. */
    private static void groundDist(LogisticsModel.RawNet net, List<LogisticsModel.GroundRaw> gl, long[] d, int[] box) {
        Map<LogisticsModel.Raw, String> foreign = net.foreign();
        Set<LogisticsModel.Raw> orphans = net.orphans();
        for (LogisticsModel.Raw r : net.nodes()) {
            if (!(r instanceof LogisticsModel.PortRaw) && !(r instanceof LogisticsModel.PackRaw) && !(r instanceof LogisticsModel.ChainRaw)) continue;
            int x = BlockPos.getX(r.pos());
            int y = BlockPos.getY(r.pos());
            int z = BlockPos.getZ(r.pos());
            if (x < box[0] || y < box[1] || z < box[2] || x > box[3] || y > box[4] || z > box[5]) continue;
            if (foreign != null && foreign.containsKey(r)) continue;
            if (orphans != null && orphans.contains(r)) continue;
            for (int i = 0; i < d.length; i++) {
                LogisticsModel.GroundRaw g = gl.get(i);
                if (g.dim() != r.dim()) continue;
                // The differences are widened to long before squaring so large coordinates cannot
                // overflow int.
                long dx = BlockPos.getX(g.pos()) - x;
                long dz = BlockPos.getZ(g.pos()) - z;
                long d2 = dx * dx + dz * dz;
                if (d2 < d[i]) d[i] = d2;
            }
        }
    }

    /** Maximum horizontal distance from a ground entry to an own node. */
    static final int GROUND_ASSIGN_DIST = 48;

    /** BFS component ids over chain edges. */
    private static void chainComponents(NetEval ev) {
        HashMap<String, ArrayList<NodeV>> adj = new HashMap<>();
        for (EdgeV e : ev.edges) {
            if (!"chain".equals(e.k())) continue;
            NodeV a = ev.byKey.get(e.a());
            NodeV b = ev.byKey.get(e.b());
            if (a != null && b != null) {
                adj.computeIfAbsent(a.key, k -> new ArrayList<>(2)).add(b);
                adj.computeIfAbsent(b.key, k -> new ArrayList<>(2)).add(a);
            }
        }
        int next = 0;
        ArrayDeque<NodeV> q = new ArrayDeque<>();
        for (NodeV n : ev.nodes) {
            // Only T_CHAIN nodes (counted as chains in aggregates) seed components. Ids are handed
            // out from 0 in node order, so a chain with no edges still gets its own id.
            if (n.type != LogisticsModel.T_CHAIN || n.comp >= 0) continue;
            int c = next++;
            n.comp = c;
            q.add(n);
            while (!q.isEmpty()) {
                NodeV x = q.poll();
                List<NodeV> l = adj.get(x.key);
                if (l == null) continue;
                for (NodeV y : l) if (y.comp < 0) { y.comp = c; q.add(y); }
            }
        }
        // chain ports inherit their chain's component id
        for (NodeV n : ev.nodes) {
            if (n.chainKey == null) continue;
            NodeV c = ev.byKey.get(n.chainKey);
            // A port whose chain node is missing keeps comp -1 and is left out of portsOn.
            if (c != null) n.comp = c.comp;
        }
    }

    /** Groups own postboxes by station (id, else name+dim+pos), capped at MAX_STATIONS, and counts serving and present trains. */
    private static void buildStations(NetEval ev, LogisticsModel.RawWorld w) {
        LinkedHashMap<Object, StationV> by = new LinkedHashMap<>();
        for (NodeV n : ev.nodes) {
            // Only own postboxes with a station reference are grouped; foreign ones are skipped.
            if (!(n.raw instanceof LogisticsModel.PortRaw p) || !p.postbox() || p.stationRef() == null || n.foreign != null) continue;
            LogisticsModel.StationRaw s = p.stationRef();
            Object k = s.id() != null ? s.id() : s.name() + "|" + s.dim() + "|" + s.pos();
            StationV sv = by.get(k);
            if (sv == null) {
                // Once MAX_STATIONS is reached, new stations are dropped, but postboxes of
                // stations already kept are still added.
                if (by.size() >= MAX_STATIONS) continue;
                String dn = s.dim() >= 0 && s.dim() < w.dims().size() ? w.dims().get(s.dim()) : null;
                sv = new StationV(s, dn);
                by.put(k, sv);
            }
            if (sv.postboxes.size() < MAX_ADDR_NODES) sv.postboxes.add(n);
        }
        if (by.isEmpty()) return;
        List<LogisticsModel.TrainRaw> trains = w.trains();
        // Without a train list, trains and present stay -1 (unknown).
        if (trains != null) {
            TrainIndex ti = trainIndex(trains);
            ev.pkgTrains = ti.pkg;
            for (StationV sv : by.values()) {
                sv.trains = ti.servingCount(sv.ref.rawName());
                Integer pr = sv.ref.id() == null ? null : ti.present.get(sv.ref.id());
                // A station without an id, or with no train at it, reports 0 present.
                sv.present = pr == null ? 0 : pr;
            }
        }
        ev.stations.addAll(by.values());
        // Stations are sorted by name, with null as the empty string, then by packed position, so
        // the order is stable between builds.
        ev.stations.sort((a, b) -> {
            String x = a.ref.name() == null ? "" : a.ref.name();
            String y = b.ref.name() == null ? "" : b.ref.name();
            int c = x.compareTo(y);
            return c != 0 ? c : Long.compare(a.ref.pos(), b.ref.pos());
        });
    }

    /**
     * Train index: each destination filter maps to the BitSet of trains that use it, so {@link #servingCount} folds the matching filters into one union bitset.
     */
    private static final class TrainIndex {
        final List<LogisticsModel.TrainRaw> src;
        final LinkedHashMap<String, BitSet> byFilter = new LinkedHashMap<>();
        /** Trains currently at a station, by station id. */
        final HashMap<UUID, Integer> present = new HashMap<>();
        final HashMap<String, Integer> served = new HashMap<>();
        boolean pkg;

        TrainIndex(List<LogisticsModel.TrainRaw> src) {
            this.src = src;
            for (int i = 0; i < src.size(); i++) {
                LogisticsModel.TrainRaw t = src.get(i);
                pkg |= t.pkg();
                if (t.at() != null) present.merge(t.at(), 1, Integer::sum);
                // Bit i is the train's index in src, so all BitSets of one index refer to the same
                // list.
                for (String f : t.dest()) byFilter.computeIfAbsent(f, k -> new BitSet()).set(i);
            }
        }

        /** Trains with a destination matching this station name; -1 when the name is null or a match could not be decided. */
        int servingCount(String name) {
            if (name == null) return -1; // unknown
            Integer c = served.get(name);
            if (c != null) return c;
            BitSet all = new BitSet();
            BitSet unknown = null;
            for (Map.Entry<String, BitSet> e : byFilter.entrySet()) {
                byte r = globMatches(e.getKey(), name);
                if (r == 1) all.or(e.getValue());
                else if (r == 2) {
                    if (unknown == null) unknown = new BitSet();
                    unknown.or(e.getValue());
                }
            }
            // A train that matched one filter for certain is not left undecided by another filter.
            if (unknown != null) unknown.andNot(all); // a definite match wins its train
            // If any train's match stays undecided, the whole count is -1 rather than an
            // undercount.
            int n = unknown != null && !unknown.isEmpty() ? -1 : all.cardinality();
            // Once 1024 names are cached, further names are recomputed on every call.
            if (served.size() < 1024) served.put(name, n); // bounded cache
            return n;
        }
    }

    /** Thread-local train index for this list, rebuilt only when a different list is handed in. */
    private static TrainIndex trainIndex(List<LogisticsModel.TrainRaw> trains) {
        Ctx cx = ctx();
        TrainIndex ti = cx.trainIdx;
        // Reuse is decided by list identity. A new list instance, even with equal content,
        // rebuilds the index, and the same instance keeps the cached index and its served counts.
        if (ti == null || ti.src != trains) cx.trainIdx = ti = new TrainIndex(trains);
        return ti;
    }

    /** Cache-backed bounded glob match. */
    static byte globMatches(String f, String name) {
        LinkedHashMap<String, Pattern> globs = ctx().globs;
        Pattern p = globs.get(f);
        // The glob cache is per thread and access-ordered, capped at 512 entries by Ctx.
        if (p == null) globs.put(f, p = AddressMatch.compileGlob(f));
        try {
            return AddressMatch.runBounded(p, name);
        } catch (Throwable ignored) {
            // a failing match counts as unmatched
        }
        return 0;
    }

    /** Accepting ports on chain component {@code comp} whose address is exactly {@code filter}; the index is built lazily and cached on the eval. */
    static List<NodeV> portsOn(NetEval ev, int comp, String filter) {
        if (comp < 0 || filter == null) return List.of();
        HashMap<String, List<NodeV>> idx = ev.portIndex;
        // The index is built once per eval from current comp values, so a call made before
        // chainComponents would cache every port as unindexed.
        if (idx == null) {
            idx = new HashMap<>();
            for (NodeV n : ev.nodes) {
                if (!(n.raw instanceof LogisticsModel.PortRaw p) || !p.accepts() || n.comp < 0 || p.address() == null) continue;
                // The key is an exact address string, not a glob, so only ports whose address
                // equals the filter are found.
                idx.computeIfAbsent(n.comp + "|" + p.address(), k -> new ArrayList<>(1)).add(n);
            }
            ev.portIndex = idx;
        }
        return idx.getOrDefault(comp + "|" + filter, List.of());
    }

    /** The port a route leads to: for an end route, the port on this conveyor with the route's connection; otherwise only a unique candidate resolves. */
    static NodeV routePort(NetEval ev, NodeV conveyor, LogisticsModel.RouteRaw r) {
        List<NodeV> c = portsOn(ev, conveyor.comp, r.port());
        if (c.isEmpty()) return null;
        if (r.end()) {
            // The cast holds because the index only contains PortRaw nodes.
            for (NodeV n : c) if (conveyor.key.equals(n.chainKey) && ((LogisticsModel.PortRaw) n.raw).connection() == r.next()) return n;
        }
        // An end route with no port on this conveyor for its connection still resolves when there
        // is exactly one candidate.
        return c.size() == 1 ? c.get(0) : null;
    }

    /** Package address → count, built lazily. */
    static Map<String, Integer> seenAddrs(NetEval ev) {
        HashMap<String, Integer> m = ev.seenAddrs;
        if (m == null) {
            m = new HashMap<>();
            for (LogisticsModel.PkgRaw p : ev.raw.packages()) if (p.addr() != null) m.merge(p.addr(), 1, Integer::sum);
            ev.seenAddrs = m;
        }
        return m;
    }

    static byte addressMatches(String addr, String filter) {
        return ctx().match.test(addr, filter);
    }

    // ---------------------------------------------------------------- gauges

    private static void gaugeStats(NodeV n, LogisticsModel.GaugeRaw g, List<LogisticsProbe.Window> win, int nw) {
        if (nw == 0) return;
        LogisticsProbe.Window w0 = win.get(0);
        LogisticsProbe.PanelSnap s0 = w0.panels().get(n.probeKey);
        if (s0 != null) {
            // The 0.05 s floor keeps a zero-length window from dividing by zero; for example, 10
            // sent in a zero-length window reads as 200/s.
            double sec = Math.max(0.05, w0.seconds());
            n.sentPerS = s0.sent() / sec;
            n.okPerS = s0.okEffects() / sec;
            n.failPerS = s0.failEffects() / sec;
            n.busyPerS = s0.busy() / sec;
        }
        if (nw >= 3) {
            boolean loop = true;
            boolean busy = false;
            for (int i = 0; i < 3; i++) {
                LogisticsProbe.PanelSnap s = win.get(i).panels().get(n.probeKey);
                // All three most recent windows must exist and show effects with nothing sent and
                // no failures. A single missing snapshot breaks the loop.
                if (s == null || s.okEffects() <= 0 || s.sent() != 0 || s.failEffects() != 0) { loop = false; break; }
                if (s.busy() > 0) busy = true;
            }
            n.looping = loop;
            // The cause is only written while looping.
            if (loop) n.loopCause = busy ? "packagerBusy" : null;
        }
        if (nw >= 6) {
            int fails = 0;
            int sent = 0;
            for (int i = 0; i < 6; i++) {
                LogisticsProbe.PanelSnap s = win.get(i).panels().get(n.probeKey);
                // Over six windows, a missing snapshot counts as zero for both sums.
                if (s != null) {
                    fails += s.failEffects();
                    sent += s.sent();
                }
            }
            n.failSum = fails;
            // For example, failures of 1, 0, 2, 0, 0, 0 with nothing sent give failSum 3, which
            // marks the gauge failing.
            n.failing = fails >= 3 && sent == 0;
        }
    }

    /** One state per gauge, in priority order. */
    private static String gaugeState(NodeV n, LogisticsModel.GaugeRaw g) {
        // The order decides ties: a gauge that is both waiting and looping reports "waiting".
        if (g.item() == null) return "unconfigured";
        if (g.redstone()) return "redstone";
        if (g.waiting()) return "waiting";
        if (g.satisfied()) return "satisfied";
        if (g.promisedSatisfied()) return "promised";
        if (n.looping) return "looping";
        if (n.failing) return "failing";
        // "requesting" needs a target or restocker and a non-blank address; anything else left
        // over is "idle".
        if ((!g.targetedBy().isEmpty() || g.restocker()) && g.address() != null && !g.address().isBlank()) return "requesting";
        return "idle";
    }

    // ---------------------------------------------------------------- walls

    private static void buildWalls(NetEval ev) {
        HashMap<String, LongOpenHashSet> sets = new HashMap<>(); // ldim|facing → gauge block positions
        HashMap<String, HashMap<Long, List<NodeV>>> panelsAt = new HashMap<>();
        for (NodeV n : ev.nodes) {
            if (n.raw instanceof LogisticsModel.GaugeRaw g) {
                // Walls never span dims or facings, because blocks are grouped by local dim and
                // facing before flood fill.
                String gk = n.ldim + "|" + g.facing();
                sets.computeIfAbsent(gk, k -> new LongOpenHashSet()).add(g.pos());
                panelsAt.computeIfAbsent(gk, k -> new HashMap<>()).computeIfAbsent(g.pos(), k -> new ArrayList<>(4)).add(n);
            }
        }
        for (var e : sets.entrySet()) {
            LongOpenHashSet all = e.getValue();
            // Groups with fewer blocks than a wall needs are skipped before any flood fill.
            if (all.size() < WALL_MIN_BLOCKS) continue;
            String gk = e.getKey();
            // The local dim is an integer and contains no '|', so the first bar separates it from
            // the facing.
            int bar = gk.indexOf('|');
            int ldim = Integer.parseInt(gk.substring(0, bar));
            String facing = gk.substring(bar + 1);
            int[][] dirs = planeDirs(facing);
            LongOpenHashSet seen = new LongOpenHashSet();
            HashMap<Long, List<NodeV>> pa = panelsAt.get(gk);
            // The fill walks a snapshot array, and seen keeps each block in exactly one component.
            for (long start : all.toLongArray()) {
                if (seen.contains(start)) continue;
                ArrayList<Long> comp = new ArrayList<>();
                ArrayDeque<Long> queue = new ArrayDeque<>();
                queue.add(start);
                seen.add(start);
                while (!queue.isEmpty()) {
                    long p = queue.poll();
                    comp.add(p);
                    int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
                    for (int[] d : dirs) {
                        long q = BlockPos.asLong(x + d[0], y + d[1], z + d[2]);
                        if (all.contains(q) && seen.add(q)) queue.add(q);
                    }
                }
                if (comp.size() < WALL_MIN_BLOCKS) continue; // too small to be a wall
                Wall wall = new Wall();
                wall.ldim = ldim;
                wall.facing = facing;
                wall.blocks = comp.size();
                long lowest = comp.get(0);
                for (long p : comp) {
                    int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
                    if (x < wall.minX) wall.minX = x;
                    if (y < wall.minY) wall.minY = y;
                    if (z < wall.minZ) wall.minZ = z;
                    if (x > wall.maxX) wall.maxX = x;
                    if (y > wall.maxY) wall.maxY = y;
                    if (z > wall.maxZ) wall.maxZ = z;
                    // The wall key uses the lowest block by x, then y, then z, so it does not
                    // depend on where the flood fill started.
                    if (lower(p, lowest)) lowest = p;
                    List<NodeV> ps = pa.get(p);
                    if (ps == null) continue;
                    double blockUs = 0;
                    for (NodeV n : ps) {
                        n.wall = wall;
                        wall.panels.add(n);
                        wall.summary[stateIndex(n.state)]++;
                        blockUs = n.blockUs; // same value for every panel of the block
                    }
                    wall.costUs += blockUs; // summed once per wall block
                }
                wall.key = key('w', ldim, lowest, -1);
                ev.walls.add(wall);
                ev.wallByKey.put(wall.key, wall);
            }
        }
        // Walls are sorted by key so their order does not depend on hash iteration.
        ev.walls.sort((a, b) -> a.key.compareTo(b.key));
    }

    private static boolean lower(long a, long b) {
        int c = Integer.compare(BlockPos.getX(a), BlockPos.getX(b));
        if (c == 0) c = Integer.compare(BlockPos.getY(a), BlockPos.getY(b));
        if (c == 0) c = Integer.compare(BlockPos.getZ(a), BlockPos.getZ(b));
        return c < 0;
    }

    private static int[][] planeDirs(String facing) {
        return switch (facing) { // neighbour steps within the plane perpendicular to the facing
            // Each case lists the four neighbour steps in the plane the panels face out of. Any
            // facing not named, such as up or down, uses x and z.
            case "north", "south" -> new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0}};
            case "east", "west" -> new int[][]{{0,0,1},{0,0,-1},{0,1,0},{0,-1,0}};
            default -> new int[][]{{1,0,0},{-1,0,0},{0,0,1},{0,0,-1}};
        };
    }

    // ---------------------------------------------------------------- edges

    private static void buildEdges(NetEval ev) {
        for (NodeV n : ev.nodes) {
            LogisticsModel.Raw r = n.raw;
            if (r instanceof LogisticsModel.LinkRaw l) {
                if (l.packPos() != Long.MIN_VALUE) {
                    NodeV p = ev.byKey.get(key('p', n.ldim, l.packPos(), -1));
                    if (p == null) p = ev.byKey.get(key('r', n.ldim, l.packPos(), -1));
                    if (p != null) ev.edges.add(new EdgeV(n.key, p.key, "attached", -1, true));
                }
            } else if (r instanceof LogisticsModel.PackRaw) {
                if (n.invKey != null) ev.edges.add(new EdgeV(n.key, n.invKey, "target", -1, true));
            } else if (r instanceof LogisticsModel.GaugeRaw g) {
                for (LogisticsModel.Conn c : g.targetedBy()) {
                    NodeV src = ev.byKey.get(key('g', n.ldim, c.pos(), c.slot()));
                    if (src != null) ev.edges.add(new EdgeV(src.key, n.key, "gauge", c.amount(), c.ok()));
                }
                if (g.restocker() && g.packPos() != Long.MIN_VALUE) {
                    NodeV p = ev.byKey.get(key('p', n.ldim, g.packPos(), -1));
                    if (p != null) ev.edges.add(new EdgeV(n.key, p.key, "restock", -1, true));
                }
            } else if (r instanceof LogisticsModel.PortRaw pr) {
                if (n.packBelowKey != null && !pr.postbox()) ev.edges.add(new EdgeV(n.packBelowKey, n.key, "pull", -1, true));
                if (n.chainKey != null) ev.edges.add(new EdgeV(n.key, n.chainKey, "portChain", -1, true));
            } else if (r instanceof LogisticsModel.ChainRaw c) {
                chainEdges(ev, n, c);
            }
        }
    }

    /** One "chain" edge per connected chain pair, emitted once (from the lower-keyed end when both ends list the connection) with package counts from both ends. */
    private static void chainEdges(NetEval ev, NodeV n, LogisticsModel.ChainRaw c) {
        for (LogisticsModel.ChainConn cn : c.conns()) {
            long o = cn.off();
            int dx = BlockPos.getX(o), dy = BlockPos.getY(o), dz = BlockPos.getZ(o);
            NodeV on = ev.byKey.get(key('n', n.ldim, BlockPos.offset(c.pos(), dx, dy, dz), -1));
            if (on == null || on == n) continue;
            LogisticsModel.ChainConn back = null;
            if (on.raw instanceof LogisticsModel.ChainRaw oc) {
                long bo = BlockPos.asLong(-dx, -dy, -dz);
                // The back connection is the one on the other chain whose offset is the exact
                // inverse, (-dx, -dy, -dz).
                for (LogisticsModel.ChainConn bc : oc.conns()) if (bc.off() == bo) { back = bc; break; }
            }
            boolean nFirst = n.key.compareTo(on.key) < 0;
            // When only one end lists the connection, back is null and that end emits the edge
            // regardless of key order.
            if (!nFirst && back != null) continue; // the pair is emitted from the lower-keyed end
            // For example, 3 packages seen from this end and 2 from the other give one edge with 6
            // → no, with 5 packages.
            int packages = cn.packages() + (back != null ? back.packages() : 0);
            float len = !nFirst && back != null ? back.len() : cn.len();
            String a = nFirst ? n.key : on.key;
            String b = nFirst ? on.key : n.key;
            // Capacity is taken from the chain that emits the edge.
            ev.edges.add(new EdgeV(a, b, "chain", -1, true, packages, c.capacity(), len));
        }
    }

    // ---------------------------------------------------------------- addresses

    private static void buildAddresses(NetEval ev, LogisticsModel.RawWorld w) {
        TreeMap<String, AddrV> by = new TreeMap<>();
        LinkedHashMap<String, ArrayList<NodeV>> filters = new LinkedHashMap<>(); // port filter → nodes (capped)
        for (NodeV n : ev.nodes) {
            String sent = null;
            String recv = null;
            LogisticsModel.Raw r = n.raw;
            if (r instanceof LogisticsModel.GaugeRaw g) {
                // A gauge only counts as sending when it has an item, a nonzero amount, and a
                // target or restocker.
                if (g.item() != null && g.amount() != 0 && (!g.targetedBy().isEmpty() || g.restocker())) sent = g.address();
            } else if (r instanceof LogisticsModel.ReqRaw q) sent = q.address();
            else if (r instanceof LogisticsModel.ClothRaw c) sent = c.address();
            else if (r instanceof LogisticsModel.PackRaw p) {
                // Only own packagers send; foreign ones are not counted.
                if (n.foreign == null) sent = p.address();
            } else if (r instanceof LogisticsModel.PortRaw pr) {
                if (pr.accepts()) recv = pr.address();
            }
            if (sent != null) {
                AddrV a = by.get(sent);
                // Past MAX_ADDRESSES, new sender addresses are dropped entirely, counts included.
                // Senders of addresses already kept are still counted.
                if (a == null && by.size() < MAX_ADDRESSES) {
                    a = new AddrV(sent);
                    by.put(sent, a);
                }
                if (a != null) {
                    a.nSenders++;
                    if (a.senders.size() < MAX_ADDR_NODES) a.senders.add(n);
                    if (r.dim() >= 0) a.senderDims.set(r.dim());
                }
            }
            if (recv != null) {
                ArrayList<NodeV> l = filters.get(recv);
                // Past MAX_FILTERS, ports with new filters are ignored; ports with filters already
                // kept are all listed, without a cap.
                if (l == null && filters.size() < MAX_FILTERS) {
                    l = new ArrayList<>();
                    filters.put(recv, l);
                }
                if (l != null) l.add(n);
            }
        }
        HashSet<String> matchedFilters = new HashSet<>();
        AddressMatch match = ctx().match;
        int work = 0;
        for (AddrV a : by.values()) {
            a.spaces = !a.addr.equals(a.addr.strip()); // leading or trailing whitespace
            // The budget is only checked between addresses, so one address can overshoot it while
            // testing the local filters. Every later address is then unchecked, and it is marked
            // routable so it is never reported unroutable.
            if (work >= MAX_MATCH_WORK) { // budget spent
                a.unchecked = true;
                a.routable = true;
                continue;
            }
            boolean real = false;
            boolean wild = false;
            boolean skipped = false; // some match could not be decided
            for (var f : filters.entrySet()) {
                byte r = match.test(a.addr, f.getKey()); // 1 = match, 2 = undecided
                work += match.lastCost();
                if (r == 2) skipped = true;
                if (r != 1) continue;
                matchedFilters.add(f.getKey());
                boolean counted = false;
                for (NodeV n : f.getValue()) {
                    // A matching filter only counts when one of its ports receives in a dim that
                    // has a sender.
                    if (!receivesIn(n, a.senderDims)) continue;
                    counted = true;
                    a.nReceivers++;
                    if (a.receivers.size() < MAX_ADDR_NODES) a.receivers.add(n);
                }
                if (!counted) continue;
                // A filter made only of '*' makes the address a wildcard route, not a real one.
                if (wildcardOnly(f.getKey())) wild = true;
                else real = true;
            }
            // External receivers are only scanned when no real local receiver was found.
            if (!real && w.receivers() != null) {
                boolean ext = false;
                boolean extLoaded = false;
                boolean extWild = false;
                boolean exhausted = false;
                for (LogisticsModel.Receiver rc : w.receivers()) {
                    // Receivers in dims without a sender, or with no dim, are ignored.
                    if (rc.dim() < 0 || !a.senderDims.get(rc.dim())) continue;
                    if (wildcardOnly(rc.filter())) { extWild = true; continue; } // a wildcard-only filter is never a real receiver
                    if (work >= MAX_MATCH_WORK) { exhausted = true; break; }
                    byte r = match.test(a.addr, rc.filter());
                    work += match.lastCost();
                    if (r == 2) skipped = true;
                    if (r != 1) continue;
                    ext = true;
                    // The first loaded match ends the scan. An unloaded match keeps scanning in
                    // case a loaded one follows.
                    if (!rc.unloaded()) { extLoaded = true; break; }
                }
                if (ext) {
                    real = true;
                    // An address is external only when no local port receives it.
                    a.external = a.nReceivers == 0;
                    a.unloaded = !extLoaded;
                } else {
                    if (exhausted) {
                        // the scan did not finish: no route claim either way
                        a.unchecked = true;
                        a.routable = true;
                        continue;
                    }
                    if (skipped) {
                        // no match proven within the bound: never report an unfinished check as unroutable
                        a.unchecked = true;
                        a.routable = true;
                        continue;
                    }
                    if (extWild) {
                        wild = true;
                        a.external = a.nReceivers == 0;
                    }
                }
            } else if (!real && skipped) {
                a.unchecked = true;
                a.routable = true;
                continue;
            }
            a.wildcard = !real && wild;
            a.routable = real || wild;
        }
        // receiver-only addresses (port filters no sender address matched)
        for (var f : filters.entrySet()) {
            // Filters already matched, or equal to a sender address, are not added again.
            // Receiver-only entries have zero senders and count as routable.
            if (matchedFilters.contains(f.getKey()) || by.containsKey(f.getKey())) continue;
            if (by.size() >= MAX_ADDRESSES) break;
            AddrV a = new AddrV(f.getKey());
            a.spaces = !a.addr.equals(a.addr.strip());
            for (NodeV n : f.getValue()) {
                a.nReceivers++;
                if (a.receivers.size() < MAX_ADDR_NODES) a.receivers.add(n);
            }
            a.routable = true;
            by.put(a.addr, a);
        }
        ev.addresses.addAll(by.values());
    }

    /** A receiver counts for a sender when no sender dim is known, or when its dim (a postbox's station dim) has a sender; receivers without a dim never count otherwise. */
    static boolean receivesIn(NodeV n, BitSet senderDims) {
        // An empty dim set means no sender dim is known, so every receiver counts.
        if (senderDims.isEmpty()) return true;
        int d = n.raw.dim();
        if (n.raw instanceof LogisticsModel.PortRaw pr && pr.postbox() && pr.stationRef() != null && pr.stationRef().dim() >= 0) {
            d = pr.stationRef().dim();
        }
        return d >= 0 && senderDims.get(d);
    }

    static boolean wildcardOnly(String f) {
        if (f == null || f.isEmpty()) return false;
        for (int i = 0; i < f.length(); i++) if (f.charAt(i) != '*') return false;
        return true;
    }

    /** The display form of an identifier: truncated by {@link #disp}, with leading and trailing whitespace rendered as U+00B7. */
    static String shown(String s) {
        String d = disp(s);
        if (d == null || d.isEmpty()) return d;
        int a = 0;
        int b = d.length();
        while (a < b && Character.isWhitespace(d.charAt(a))) a++;
        while (b > a && Character.isWhitespace(d.charAt(b - 1))) b--;
        // Only leading and trailing whitespace is marked; for example, "  ab " becomes "··ab·",
        // and inner spaces stay as they are.
        return a == 0 && b == d.length() ? d : "·".repeat(a) + d.substring(a, b) + "·".repeat(d.length() - b);
    }

    static String disp(String s) {
        if (s == null || s.length() <= DISPLAY_MAX) return s;
        int end = DISPLAY_MAX;
        // For example, a 70-char string whose 64th char is a high surrogate is cut to 63 chars.
        if (Character.isHighSurrogate(s.charAt(end - 1))) end--; // never split a surrogate pair
        return s.substring(0, end);
    }

    // ---------------------------------------------------------------- aggregates + name

    private static void aggregates(NetEval ev) {
        // At least one slot is kept so a net with no dims still has a valid array and best = 0.
        int nd = Math.max(1, ev.dims.size());
        int[] perDim = new int[nd];
        LongOpenHashSet gaugeBlocks = new LongOpenHashSet();
        HashMap<String, Integer> addresses = new HashMap<>();
        for (NodeV n : ev.nodes) {
            ev.costUs += n.us;
            if (n.ldim >= 0 && n.ldim < nd) perDim[n.ldim]++;
            String addr = null;
            switch (n.type) {
                case LogisticsModel.T_LINK -> ev.cLink++;
                case LogisticsModel.T_PACK, LogisticsModel.T_REPACK -> { ev.cPack++; addr = ((LogisticsModel.PackRaw) n.raw).address(); }
                // The local dim is mixed into the high bits so the same position in two dims
                // counts as two blocks. cGauges counts panels, cGaugeBlocks counts blocks.
                case LogisticsModel.T_GAUGE -> { ev.cGauges++; gaugeBlocks.add(n.raw.pos() ^ ((long) n.ldim << 60)); addr = ((LogisticsModel.GaugeRaw) n.raw).address(); }
                case LogisticsModel.T_TICKER -> ev.cTicker++;
                case LogisticsModel.T_REQ -> { ev.cReq++; addr = ((LogisticsModel.ReqRaw) n.raw).address(); }
                case LogisticsModel.T_CLOTH -> { ev.cCloth++; addr = ((LogisticsModel.ClothRaw) n.raw).address(); }
                case LogisticsModel.T_FROG -> ev.cFrog++;
                case LogisticsModel.T_POST -> ev.cPost++;
                case LogisticsModel.T_CHAIN -> ev.cChain++;
                default -> {
                }
            }
            // Names count stripped, truncated addresses of own, non-orphan nodes only, so
            // addresses that differ only in outer whitespace are merged.
            if (addr != null && !addr.isBlank() && n.foreign == null && !n.orphan) addresses.merge(disp(addr.strip()), 1, Integer::sum);
        }
        ev.cGaugeBlocks = gaugeBlocks.size();

        int[] perDimLoaded = new int[nd];
        int[] perDimCore = new int[nd];
        int loadedNodes = 0;
        int coreNodes = 0;
        for (NodeV n : ev.nodes) {
            if (!located(n)) continue;
            loadedNodes++;
            if (n.ldim >= 0 && n.ldim < nd) perDimLoaded[n.ldim]++;
            if (core(n)) {
                coreNodes++;
                if (n.ldim >= 0 && n.ldim < nd) perDimCore[n.ldim]++;
            }
        }
        // Level 0 uses core nodes, 1 uses located nodes, and 2 uses every node, taking the
        // strictest level that has any nodes.
        int level = coreNodes > 0 ? 0 : (loadedNodes > 0 ? 1 : 2);
        int[] counts = level == 0 ? perDimCore : (level == 1 ? perDimLoaded : perDim);
        int best = 0;
        // Ties go to the lowest local dim index.
        for (int i = 1; i < nd; i++) if (counts[i] > counts[best]) best = i;
        ev.primaryDim = ev.dims.isEmpty() ? -1 : best;

        // coordinates of the primary dim
        ArrayList<NodeV> loc = new ArrayList<>();
        for (NodeV n : ev.nodes) {
            // This uses the same node set as the level chosen above.
            if (n.ldim == best && (level == 2 || located(n)) && (level != 0 || core(n))) loc.add(n);
        }
        double lim = robustLimit(loc);
        long sx = 0, sy = 0, sz = 0;
        int cnt = 0;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        // medianCentre sorts copies, so calling it again here leaves loc unchanged.
        double[] mc = lim < Double.MAX_VALUE ? medianCentre(loc) : null; // no outlier filter below 8 positions
        for (NodeV n : loc) {
            if (mc != null && dist(n, mc) > lim) continue; // outlier far from the median centre
            sx += n.x;
            sy += n.y;
            sz += n.z;
            cnt++;
            if (n.x < x0) x0 = n.x;
            if (n.y < y0) y0 = n.y;
            if (n.z < z0) z0 = n.z;
            if (n.x > x1) x1 = n.x;
            if (n.y > y1) y1 = n.y;
            if (n.z > z1) z1 = n.z;
        }
        if (cnt > 0) {
            // floorDiv rounds toward negative infinity; for example, a sum of -3 over 2 nodes
            // gives -2. With no nodes counted, center and bbox keep their zero defaults.
            ev.center = new int[]{(int) Math.floorDiv(sx, cnt), (int) Math.floorDiv(sy, cnt), (int) Math.floorDiv(sz, cnt)};
            ev.bbox = new int[]{x0, y0, z0, x1, y1, z1};
        }

        for (IssueV i : ev.issues) ev.severity = Math.max(ev.severity, i.sev);

        // --- display name from the owner or the most frequent address ---
        String topAddr = null;
        int topCount = 0;
        for (var e : addresses.entrySet()) {
            // On equal counts, the alphabetically smaller address wins, so the name does not
            // depend on hash order.
            if (e.getValue() > topCount || (e.getValue() == topCount && topAddr != null && e.getKey().compareTo(topAddr) < 0)) {
                topAddr = e.getKey();
                topCount = e.getValue();
            }
        }
        String owner = ev.raw.meta().owner();
        StringBuilder name = new StringBuilder();
        if (owner != null) name.append("Base de ").append(owner);
        else if (topAddr != null) name.append("Réseau");
        else name.append("Réseau près de ").append(round64(ev.center[0])).append(", ").append(round64(ev.center[2]));
        if (topAddr != null) name.append(" · « ").append(topAddr).append(" »");
        ev.name = name.toString();
    }

    /** Outlier distance cut around the median centre; Double.MAX_VALUE below 8 positions. */
    static double robustLimit(List<NodeV> l) {
        if (l.size() < ROBUST_MIN_NODES) return Double.MAX_VALUE;
        double[] c = medianCentre(l);
        double[] d = new double[l.size()];
        for (int i = 0; i < d.length; i++) d[i] = dist(l.get(i), c);
        Arrays.sort(d);
        double med = d.length % 2 == 1 ? d[d.length / 2] : (d[d.length / 2 - 1] + d[d.length / 2]) / 2;
        // For example, a median distance of 5 gives a cut of 32, and a median of 20 gives 80.
        return Math.max(ROBUST_FACTOR * med, ROBUST_MIN_BLOCKS);
    }

    static double[] medianCentre(List<NodeV> l) {
        int n = l.size();
        double[] xs = new double[n], ys = new double[n], zs = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = l.get(i).x;
            ys[i] = l.get(i).y;
            zs[i] = l.get(i).z;
        }
        return new double[]{median(xs), median(ys), median(zs)};
    }

    private static double median(double[] a) {
        Arrays.sort(a);
        int n = a.length;
        // An empty array gives 0.
        return n == 0 ? 0 : (n % 2 == 1 ? a[n / 2] : (a[n / 2 - 1] + a[n / 2]) / 2.0);
    }

    private static double dist(NodeV n, double[] c) {
        double dx = n.x - c[0], dy = n.y - c[1], dz = n.z - c[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean located(NodeV n) {
        // Only links carry a loaded flag, so every other node counts as located.
        return !(n.raw instanceof LogisticsModel.LinkRaw l) || l.loaded();
    }

    /** Node types up to 7 that are neither foreign nor orphaned. */
    private static boolean core(NodeV n) {
        // Per the counters in aggregates, this leaves out types 8, 9 and 10.
        return n.type <= 7 && n.foreign == null && !n.orphan;
    }

    private static int round64(int v) {
        // Coordinates are rounded to the nearest multiple of 64; for example, 100 gives 128 and 31
        // gives 0.
        return Math.round(v / 64f) * 64;
    }

    // ---------------------------------------------------------------- wall expansion

    /** The visible node keys of an issue: a panel of a collapsed wall contributes its wall key. */
    static List<String> issueNodeKeys(IssueV i, String expandedWall) {
        if (i.nodes.isEmpty()) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<>(i.nodes.size());
        for (NodeV n : i.nodes) {
            String k = visibleKey(n, expandedWall);
            // Several panels of one collapsed wall collapse into one wall key, kept at its first
            // position.
            if (!out.contains(k)) out.add(k);
        }
        return out;
    }

    /**
     * Evidence with node fields rewritten to their visible keys. Returns the stored object untouched when there are no node fields; otherwise a deep copy is modified.
     */
    static JsonObject evidenceFor(IssueV i, String expandedWall) {
        boolean one = i.evNodes != null && !i.evNodes.isEmpty();
        boolean many = i.evNodeLists != null && !i.evNodeLists.isEmpty();
        // When there are no node fields, the stored object itself is returned, so callers must not
        // modify it.
        if (!one && !many || i.evidence == null) return i.evidence;
        JsonObject e = i.evidence.deepCopy();
        // A null node becomes a JSON null under the same name.
        if (one) for (Map.Entry<String, NodeV> f : i.evNodes.entrySet()) e.addProperty(f.getKey(), f.getValue() == null ? null : visibleKey(f.getValue(), expandedWall));
        if (many) for (Map.Entry<String, List<NodeV>> f : i.evNodeLists.entrySet()) {
            JsonArray a = new JsonArray();
            for (String k : visibleKeys(f.getValue(), expandedWall)) a.add(k);
            e.add(f.getKey(), a);
        }
        return e;
    }

    /** A panel of a collapsed wall answers the wall key, everything else its own key. */
    static String visibleKey(NodeV n, String expandedWall) {
        // A null expandedWall collapses every wall.
        if (n.wall != null && !n.wall.key.equals(expandedWall)) return n.wall.key;
        return n.key;
    }

    /**
     * Visible keys of a node list, first occurrence wins.
     */
    static List<String> visibleKeys(List<NodeV> nodes, String expandedWall) {
        if (nodes == null || nodes.isEmpty()) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<>(nodes.size());
        HashSet<String> seen = new HashSet<>();
        for (NodeV n : nodes) {
            String k = visibleKey(n, expandedWall);
            if (seen.add(k)) out.add(k);
        }
        return out;
    }
}
