package com.example.createtickcontroller.client.bench;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Render-side profiler for the benchmark. Collects:
 * <ul>
 *   <li>fixed phase timers (level render, section layers, Sodium block-entity pass, Flywheel
 *       begin/render, particles, client tick, ...), and</li>
 *   <li>per-{@code BlockEntity} class and per-{@code Entity} class call counts and inclusive time.</li>
 * </ul>
 * Only calls made on the thread that called {@link #start()} are recorded.
 *
 * <p><b>Attribution is inclusive:</b> phase totals and per-class totals may overlap — the phase
 * table answers "how much frame time goes to stage X", the class table answers "which
 * block/entity types dominate".</p>
 */
public final class BerStats {

    private BerStats() {}

    /** Set while a profiling window is running; cleared by {@link #stop()}. */
    public static volatile boolean ACTIVE = false;

    // ------------------------------------------------------------------ phase timers

    /** Fixed pipeline stages, used as indices into the phase arrays. */
    public static final int P_LEVEL = 0;
    public static final int P_CHUNK_LAYERS = 1;
    public static final int P_SODIUM_LAYER = 2;
    public static final int P_SODIUM_BES = 3;
    public static final int P_FLW_BEGIN = 4;
    public static final int P_FLW_RENDER = 5;
    public static final int P_PARTICLES = 6;
    public static final int P_GUI = 7;
    public static final int P_CLIENT_TICK = 8;
    /** Whole frame render ({@code GameRenderer.render}). */
    public static final int P_GAME_RENDER = 9;
    /** {@code Window.updateDisplay} per frame: buffer swap, vsync and GPU wait. */
    public static final int P_SWAP = 10;
    /** Total block-entity dispatch time: top-level {@code setupAndRender} calls only, additive. */
    public static final int P_BE_TOTAL = 11;
    /** Total entity dispatch time: top-level {@code EntityRenderDispatcher.render} calls only, additive. */
    public static final int P_ENT_TOTAL = 12;
    /** Flywheel breaks-progress (crumbling) pass ({@code VisualizationManagerImpl.renderCrumbling}). */
    public static final int P_FLW_CRUMBLING = 13;

    /**
     * Entries must stay in the order of the P_ constants, because those constants index this
     * array, PHASE_KEYS and the phase arrays.
     */
    static final String[] PHASE_NAMES = {
            "LevelRenderer.renderLevel",
            "LevelRenderer.renderSectionLayer (chunk layers)",
            "Sodium drawChunkLayer",
            "Sodium renderBlockEntities (whole BE pass)",
            "Flywheel VisualizationManagerImpl.beginFrame",
            "Flywheel VisualizationManagerImpl.render",
            "ParticleEngine.render",
            "Gui.render (HUD)",
            "Minecraft.tick (client tick)",
            "GameRenderer.render (whole frame render)",
            "Window.updateDisplay (swap/vsync/GPU wait)",
            "BlockEntityRenderDispatcher total (top-level setupAndRender)",
            "EntityRenderDispatcher.render total (top-level)",
            "Flywheel VisualizationManagerImpl.renderCrumbling",
    };
    /** Short stable keys for the JSON report (index-aligned with {@link #PHASE_NAMES}). */
    static final String[] PHASE_KEYS = {
            "levelRender", "chunkLayers", "sodiumDrawChunkLayer", "sodiumRenderBlockEntities",
            "flwBeginFrame", "flwRender", "particles", "gui", "clientTick",
            "gameRender", "swap", "beTotal", "entityTotal", "flwCrumbling",
    };
    /**
     * Sizing comes from the names, so a new phase needs a constant, a name and a key at the same
     * index.
     */
    static final int N_PHASES = PHASE_NAMES.length;

    // Depth-guarded so re-entrant calls of the same phase are timed once and an unmatched end
    // never drives the depth negative.
    static final long[] phaseNanos = new long[N_PHASES];
    static final long[] phaseCalls = new long[N_PHASES];
    private static final long[] phaseStart = new long[N_PHASES];
    private static final int[] phaseDepth = new int[N_PHASES];

    public static void phaseBegin(int id) {
        // Before the first start, renderThread is null, so no thread matches and nothing is
        // recorded. Only the thread check gates recording here; ACTIVE is not read.
        if (Thread.currentThread() != renderThread) return;
        // Only the outermost begin stamps the start time, so a re-entrant call neither restarts
        // the timer nor adds a second call.
        if (phaseDepth[id]++ == 0) phaseStart[id] = System.nanoTime();
    }

    public static void phaseEnd(int id) {
        if (Thread.currentThread() != renderThread) return;
        // An end with no open begin is ignored, and the depth is pinned at zero.
        if (phaseDepth[id] <= 0) { phaseDepth[id] = 0; return; }
        // Time and one call are added only when the outermost end closes the phase.
        if (--phaseDepth[id] == 0) {
            phaseNanos[id] += System.nanoTime() - phaseStart[id];
            phaseCalls[id]++;
        }
    }

    // ------------------------------------------------------------------ per-class stats

    static final class Stat {
        final String className;
        final String typeId;
        final String mod;
        final String module;
        long nanos;
        long calls;
        /** Calls in the current frame; max kept below. */
        long curFrame;
        long lastFrame;
        long maxFrame;
        Stat(Class<?> c, ResourceLocation id) {
            this.className = c.getName();
            this.typeId = id == null ? "?" : id.toString();
            // The registry namespace is preferred for the mod; the package guess is used only when
            // there is no id.
            this.mod = id != null ? id.getNamespace() : modFromPackage(c.getName());
            Module m = c.getModule();
            // Unnamed modules, such as the classpath, fall back to the package guess as well.
            this.module = m != null && m.isNamed() ? m.getName() : modFromPackage(c.getName());
        }
    }

    static final HashMap<Class<?>, Stat> beStats = new HashMap<>();
    static final HashMap<Class<?>, Stat> entStats = new HashMap<>();
    private static Class<?> lastBeClass;
    private static Class<?> lastEntClass;
    private static Stat lastBeStat;
    private static Stat lastEntStat;

    // Nested begin/end calls are matched by identity on a small manual stack; only depth-0 calls
    // feed P_BE_TOTAL/P_ENT_TOTAL, so the totals are not double counted.
    private static final int STACK = 64;
    private static final Object[] beRef = new Object[STACK];
    private static final long[] beStart = new long[STACK];
    private static int beSp;
    private static final Object[] entRef = new Object[STACK];
    private static final long[] entStart = new long[STACK];
    private static int entSp;

    static long frames;
    /** How many times Minecraft's block-entity dispatch was entered (includes position-culled BEs). */
    static long dispatchCalls;
    static long startNanos;

    private static Thread renderThread;

    static void start() {
        reset();
        // The calling thread becomes the only one that is recorded; every hook compares against
        // it.
        renderThread = Thread.currentThread();
        startNanos = System.nanoTime();
        ACTIVE = true;
    }

    /** Clears the active flag; the collected counters stay readable for the reports. */
    static void stop() {
        // renderThread stays set, so calls on that thread are still counted after stop.
        ACTIVE = false;
    }

    static void reset() {
        Arrays.fill(phaseNanos, 0);
        Arrays.fill(phaseCalls, 0);
        // Open depths are cleared so a phase left open before the reset does not swallow the first
        // begin of the new window.
        Arrays.fill(phaseDepth, 0);
        beStats.clear();
        entStats.clear();
        // The class caches must be cleared along with the maps, or the next render of a cached
        // class would update a Stat that is no longer in any map.
        lastBeClass = lastEntClass = null;
        lastBeStat = lastEntStat = null;
        Arrays.fill(beRef, null);
        Arrays.fill(entRef, null);
        beSp = entSp = 0;
        frames = 0;
        dispatchCalls = 0;
    }

    public static void beDispatch() {
        if (Thread.currentThread() != renderThread) return;
        dispatchCalls++;
    }

    /**
     * Pushes a block entity onto the timing stack; matched by identity in {@link #beEnd}.
     * Ignored once the stack is full.
     */
    public static void beBegin(BlockEntity be) {
        // Once 64 calls are nested, further begins are dropped; their ends then find no match and
        // return without recording.
        if (Thread.currentThread() != renderThread || beSp >= STACK) return;
        beRef[beSp] = be;
        beStart[beSp++] = System.nanoTime();
    }

    public static void beEnd(BlockEntity be) {
        if (Thread.currentThread() != renderThread) return;
        // The time is read before the stack search and stat lookup, so that bookkeeping is not
        // counted in this call's time.
        long now = System.nanoTime();
        int i = beSp - 1;
        while (i >= 0 && beRef[i] != be) i--; // identity match tolerates unbalanced earlier calls
        if (i < 0) return; // no matching begin on the stack
        long dt = now - beStart[i];
        // Clearing the popped slots drops references to block entities, so the stack does not keep
        // them reachable.
        for (int j = i; j < beSp; j++) beRef[j] = null;
        beSp = i;

        Class<?> c = be.getClass();
        Stat s;
        // Consecutive renders of the same class skip the map lookup; the cached pair is cleared in
        // reset, so it never points at a Stat from an earlier window.
        if (c == lastBeClass) {
            s = lastBeStat;
        } else {
            s = beStats.get(c);
            if (s == null) {
                ResourceLocation id = null;
                // If the registry lookup fails, the id stays null: the type is reported as "?" and
                // the mod comes from the package name.
                try {
                    id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
                } catch (Throwable ignored) {
                }
                s = new Stat(c, id);
                beStats.put(c, s);
            }
            lastBeClass = c;
            lastBeStat = s;
        }
        s.nanos += dt;
        s.calls++;
        s.curFrame++;

        // The stack was popped above, so zero here means this was the outermost call. Nested time
        // is already inside it and is not added again.
        if (beSp == 0) { // top-level dispatch: feed the additive total phase
            phaseNanos[P_BE_TOTAL] += dt;
            phaseCalls[P_BE_TOTAL]++;
        }
    }

    public static void entBegin(Entity e) {
        if (Thread.currentThread() != renderThread || entSp >= STACK) return;
        entRef[entSp] = e;
        entStart[entSp++] = System.nanoTime();
    }

    public static void entEnd(Entity e) {
        if (Thread.currentThread() != renderThread) return;
        long now = System.nanoTime();
        int i = entSp - 1;
        while (i >= 0 && entRef[i] != e) i--;
        if (i < 0) return;
        long dt = now - entStart[i];
        for (int j = i; j < entSp; j++) entRef[j] = null;
        entSp = i;

        Class<?> c = e.getClass();
        Stat s;
        if (c == lastEntClass) {
            s = lastEntStat;
        } else {
            s = entStats.get(c);
            if (s == null) {
                ResourceLocation id = null;
                try {
                    id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                } catch (Throwable ignored) {
                }
                s = new Stat(c, id);
                entStats.put(c, s);
            }
            lastEntClass = c;
            lastEntStat = s;
        }
        s.nanos += dt;
        s.calls++;
        s.curFrame++;

        if (entSp == 0) {
            phaseNanos[P_ENT_TOTAL] += dt;
            phaseCalls[P_ENT_TOTAL]++;
        }
    }

    /** Rolls the per-frame counters and clears any unbalanced timing state. */
    static void frameEnd() {
        frames++;
        for (Stat s : beStats.values()) {
            // lastFrame is only written here, so it holds the count of the last completed frame,
            // not the frame in progress.
            s.lastFrame = s.curFrame;
            // maxFrame is the highest single-frame call count seen in the window, e.g. frames with
            // 3, 9 and 4 calls give 9.
            if (s.curFrame > s.maxFrame) s.maxFrame = s.curFrame;
            s.curFrame = 0;
        }
        for (Stat s : entStats.values()) {
            s.lastFrame = s.curFrame;
            if (s.curFrame > s.maxFrame) s.maxFrame = s.curFrame;
            s.curFrame = 0;
        }
        // Unbalance guards: never let one bad frame poison every later one
        Arrays.fill(phaseDepth, 0);
        for (int j = 0; j < beSp; j++) beRef[j] = null;
        for (int j = 0; j < entSp; j++) entRef[j] = null;
        beSp = entSp = 0;
    }

    /** Best-effort mod id from a class's package for non-registry classes. */
    static String modFromPackage(String cls) {
        // Examples: "com.foo.bar.Baz" gives "foo.bar", "net.minecraft.x.Y" gives "minecraft",
        // "mymod.client.X" gives "mymod.client", and a class with no package is returned whole.
        String[] p = cls.split("\\.");
        if (p.length >= 2 && p[0].equals("net") && p[1].equals("minecraft")) return "minecraft";
        if (p.length >= 3 && (p[0].equals("com") || p[0].equals("net") || p[0].equals("org")
                || p[0].equals("dev") || p[0].equals("io") || p[0].equals("me") || p[0].equals("de")
                || p[0].equals("fr") || p[0].equals("xyz") || p[0].equals("team"))) {
            return p[1] + "." + p[2]; // com.foo.bar → foo.bar
        }
        return p.length >= 2 ? p[0] + "." + p[1] : cls;
    }

    // ------------------------------------------------------------------ reporting

    static List<Stat> sorted(HashMap<Class<?>, Stat> m) {
        List<Stat> l = new ArrayList<>(m.values());
        // Sorted by descending inclusive time, so the most expensive classes come first.
        l.sort((a, b) -> Long.compare(b.nanos, a.nanos));
        return l;
    }

    // ---------------- JSON (machine-readable one-liner) ----------------

    static String toJson(String label, double seconds, double avgFps) {
        // A window with zero frames divides by 1 instead of 0. For example, 2,500,000 ns over 100
        // frames gives 25.0 us/frame.
        long f = Math.max(1, frames);
        BenchJson j = new BenchJson()
                .put("label", label)
                .put("timestamp", Instant.now().toString())
                .put("seconds", seconds)
                .put("frames", frames)
                .put("avgFps", avgFps)
                .put("beDispatchCallsPerFrame", (double) dispatchCalls / f);

        BenchJson ph = new BenchJson();
        for (int i = 0; i < N_PHASES; i++) {
            ph.raw(PHASE_KEYS[i], new BenchJson()
                    .put("name", PHASE_NAMES[i])
                    .put("usPerFrame", phaseNanos[i] / 1000.0 / f)
                    .put("callsPerFrame", (double) phaseCalls[i] / f)
                    .put("totalMs", phaseNanos[i] / 1_000_000.0)
                    .toString());
        }
        j.raw("phases", ph.toString());

        j.raw("blockEntities", statsArray(sorted(beStats), f));
        j.raw("entities", statsArray(sorted(entStats), f));
        return j.toString();
    }

    private static String statsArray(List<Stat> l, long f) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Stat s : l) {
            if (!first) sb.append(',');
            first = false;
            sb.append(new BenchJson()
                    .put("class", s.className)
                    .put("type", s.typeId)
                    .put("mod", s.mod)
                    .put("module", s.module)
                    .put("calls", s.calls)
                    .put("callsPerFrame", (double) s.calls / f)
                    .put("maxPerFrame", s.maxFrame)
                    .put("usPerFrame", s.nanos / 1000.0 / f)
                    .put("usPerCall", s.calls == 0 ? 0.0 : (s.nanos / 1000.0) / s.calls)
                    .toString());
        }
        return sb.append(']').toString();
    }

    // ---------------- Plain text ----------------

    static String toText(String label, double seconds, double avgFps) {
        long f = Math.max(1, frames);
        StringBuilder sb = new StringBuilder(8192);
        sb.append(String.format(Locale.ROOT, "CTC berstats '%s'  %s%n", label, Instant.now()));
        sb.append(String.format(Locale.ROOT, "window %.1f s, %d frames, avg %.1f FPS (%.2f ms/frame)%n",
                seconds, frames, avgFps, avgFps > 0 ? 1000.0 / avgFps : 0.0));
        sb.append(String.format(Locale.ROOT, "BE dispatch calls/frame (incl. culled): %.1f%n%n",
                (double) dispatchCalls / f));

        sb.append("== Phases (inclusive, us/frame) ==\n");
        // The indices are boxed so they can be sorted with a comparator by phase time, while
        // PHASE_NAMES still lines up by index.
        Integer[] order = new Integer[N_PHASES];
        for (int i = 0; i < N_PHASES; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Long.compare(phaseNanos[b], phaseNanos[a]));
        for (int i : order) {
            sb.append(String.format(Locale.ROOT, "%10.1f us/frame  %7.2f calls/frame  %s%n",
                    phaseNanos[i] / 1000.0 / f, (double) phaseCalls[i] / f, PHASE_NAMES[i]));
        }

        appendTable(sb, "Block entity renders (BlockEntityRenderDispatcher.setupAndRender)", sorted(beStats), f);
        appendTable(sb, "Entity renders (EntityRenderDispatcher.render)", sorted(entStats), f);
        return sb.toString();
    }

    private static void appendTable(StringBuilder sb, String title, List<Stat> l, long f) {
        sb.append("\n== ").append(title).append(" ==\n");
        sb.append(String.format(Locale.ROOT, "%10s %10s %9s %8s  %-22s %-40s %s%n",
                "us/frame", "cnt/frame", "us/call", "max/fr", "mod", "type", "class"));
        for (Stat s : l) {
            sb.append(String.format(Locale.ROOT, "%10.1f %10.2f %9.2f %8d  %-22s %-40s %s%n",
                    s.nanos / 1000.0 / f,
                    (double) s.calls / f,
                    s.calls == 0 ? 0.0 : (s.nanos / 1000.0) / s.calls,
                    s.maxFrame,
                    s.mod,
                    s.typeId,
                    s.className));
        }
    }

    /** Per-type render counts of the most recent frame; types not rendered in it are skipped. */
    static void appendLastFrame(StringBuilder sb) {
        sb.append("\n== Block entities rendered last frame (by type) ==\n");
        long tot = 0;
        for (Stat s : sortedByLast(beStats)) {
            // Types that did not render in the last completed frame are left out of both the list
            // and the total.
            if (s.lastFrame == 0) continue;
            tot += s.lastFrame;
            sb.append(String.format(Locale.ROOT, "%7d  %-40s %s%n", s.lastFrame, s.typeId, s.className));
        }
        sb.append("  total: ").append(tot).append('\n');

        sb.append("\n== Entities rendered last frame (by type) ==\n");
        tot = 0;
        for (Stat s : sortedByLast(entStats)) {
            if (s.lastFrame == 0) continue;
            tot += s.lastFrame;
            sb.append(String.format(Locale.ROOT, "%7d  %-40s %s%n", s.lastFrame, s.typeId, s.className));
        }
        sb.append("  total: ").append(tot).append('\n');
    }

    private static List<Stat> sortedByLast(HashMap<Class<?>, Stat> m) {
        List<Stat> l = new ArrayList<>(m.values());
        l.sort((a, b) -> Long.compare(b.lastFrame, a.lastFrame));
        return l;
    }
}
