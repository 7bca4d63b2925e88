package com.example.createtickcontroller.profiler;

import com.example.createtickcontroller.CreateTickController;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Logistics diagnostics captured over one window of {@link #WINDOW_TICKS} server ticks:
 *
 *  - PANELS: cost of each Factory Panel's tick, split into monitoring and request
 *    calls, plus the summary rebuilds and packager rescans it triggered.
 *  - NETWORKS: summary rebuild count and cost per network, which panels triggered
 *    them, and how many were reused/patched versus merged.
 *  - PACKS: packager rescans and their cost, busy packagers, cache hits and print
 *    hits/misses.
 *
 * ThreadLocal call context (for hooks without arguments) + synchronized
 * accumulators + a published snapshot per window. Active only while the tick
 * profiler runs.
 */
public final class LogisticsProbe {
/** Window length in server ticks. */
public static final int WINDOW_TICKS = 100;

private LogisticsProbe() {}

/** Active only while the Tick Profiler runs. Flips -> clear. */
public static volatile boolean on = false;

/** Guards every accumulator, the tick counter and the window start time. */
private static final Object LOCK = new Object();

/** Per-thread hook call context. */
private static final class Ctx {
    /**
     * Null outside a panel tick.
     */
    PanelAcc panel;
    boolean accurate;
    /**
     * Zero means no rebuild is being timed.
     */
    long rebuildStart;
}

/**
 * Each thread gets its own context, so hooks on different threads never share a current panel.
 */
private static final ThreadLocal<Ctx> CTX = ThreadLocal.withInitial(Ctx::new);

/** Per-panel accumulator for the current window. */
static final class PanelAcc {
    final FactoryPanelBehaviour panel;
    /**
     * All times are in nanoseconds.
     */
    long monNanos, reqNanos, maxCall;
    long rebuildNanos, rescanNanos;
    int monCalls, reqCalls, rebuilds, accurateRebuilds, rescans;
    int sendData, sent, okEffects, failEffects, busy;
    PanelAcc(FactoryPanelBehaviour panel) { this.panel = panel; }
}

/** Per-network accumulator: summary rebuild cost and which panels triggered it. */
static final class NetAcc {
    final UUID id;
    long nanos, max;
    long otherNanos;
    int rebuilds, accurate, links, items, other;
    /** Rebuilds by outcome: outcomes 2 and 3 count as reused (3 also as patched), the rest as merged. */
    long reuseNanos, mergeNanos;
    int reused, patched, merged;
    /** Rebuild count per triggering panel. */
    final IdentityHashMap<PanelAcc, int[]> payers = new IdentityHashMap<>();
    NetAcc(UUID id) { this.id = id; }
}

/** Per-packager accumulator: rescans, busy counts, cache hits and print hits/misses. */
static final class PackAcc {
    final PackagerBlockEntity packager;
    long nanos, max;
    int rescans, slots, busy;
    int ctcHits, createHits, printHits, printMisses;
    /**
     * "?" marks a target inventory not described yet.
     */
    String inv = "?";
    PackAcc(PackagerBlockEntity packager) { this.packager = packager; }
}

/**
 * Keys compare by identity, so two panel objects at one spot get separate accumulators until
 * publish() merges them.
 */
private static final IdentityHashMap<FactoryPanelBehaviour, PanelAcc> panels = new IdentityHashMap<>();
private static final HashMap<UUID, NetAcc> nets = new HashMap<>();
private static final IdentityHashMap<PackagerBlockEntity, PackAcc> packs = new IdentityHashMap<>();

private static int ticks = 0;
private static long windowStartNanos = 0L;

/* ---------------------------- hot-path hooks ---------------------------- */

/** A Factory Panel started its tick on the server: becomes the current panel while on. */
public static void panelEnter(FactoryPanelBehaviour panel) {
    Level l = panel.getWorld();
    // Client-side ticks set no context, so their panelExit finds none and returns.
    if (l == null || l.isClientSide()) return;
    PanelAcc acc;
    synchronized (LOCK) {
        // Checked under LOCK, so no accumulator is created while the probe is off.
        if (!on) return;
        acc = panels.computeIfAbsent(panel, PanelAcc::new);
    }
    CTX.get().panel = acc;
}

/** A panel's tick ended: charge its time as request or monitoring time. */
public static void panelExit(FactoryPanelBehaviour panel, boolean wasRequest, long nanos) {
    Ctx c = CTX.get();
    PanelAcc acc = c.panel;
    c.panel = null;
    // A context that belongs to a different panel, or one cleared by panelCancelled(), is not
    // charged here. The context is already cleared above either way, so the next panelEnter starts
    // clean.
    if (acc == null || acc.panel != panel) return; // cancelled via panelCancelled()
    synchronized (LOCK) {
        if (wasRequest) { acc.reqNanos += nanos; acc.reqCalls++; }
        else { acc.monNanos += nanos; acc.monCalls++; }
        if (nanos > acc.maxCall) acc.maxCall = nanos;
    }
}

/** Drops the current panel without charging it. */
public static void panelCancelled() { CTX.get().panel = null; }

/** A packager was busy: counted for the packager and, if inside a panel tick, for that panel. */
public static void packagerBusy(PackagerBlockEntity pbe) {
    // The thread-local context needs no lock and is read before taking it.
    PanelAcc payer = CTX.get().panel;
    synchronized (LOCK) {
        if (!on) return;
        packs.computeIfAbsent(pbe, PackAcc::new).busy++;
        if (payer != null) payer.busy++;
    }
}

/** The current panel sent data. */
public static void panelSendData() {
    PanelAcc acc = CTX.get().panel;
    // No on check: the context only holds an accumulator from panelEnter while on. After a clear
    // that accumulator is no longer in panels, so the count goes nowhere.
    if (acc != null) synchronized (LOCK) { acc.sendData++; }
}

/** The current panel sent a request. */
public static void panelRequestSent() {
    PanelAcc acc = CTX.get().panel;
    if (acc != null) synchronized (LOCK) { acc.sent++; }
}

/** The current panel showed a success or failure effect. */
public static void panelEffect(boolean success) {
    PanelAcc acc = CTX.get().panel;
    if (acc != null) synchronized (LOCK) {
        if (success) acc.okEffects++; else acc.failEffects++;
    }
}

/** A network summary was requested; a rebuild may follow. */
public static void summaryRequested(boolean accurate) {
    Ctx c = CTX.get();
    c.accurate = accurate;
    // Resets the start so a rebuild that never ended is not measured across this new request.
    c.rebuildStart = 0L;
}

/** A summary rebuild started. */
public static void rebuildStart() {
    CTX.get().rebuildStart = System.nanoTime();
}

/** A summary rebuild ended: charged to the network and to the current panel, if any. */
public static void rebuildEnd(UUID net, int links, int items, int outcome) {
    Ctx c = CTX.get();
    // Zero means no rebuildStart since the last summaryRequested or rebuildEnd. An end without a
    // start is ignored.
    if (c.rebuildStart == 0L) return;
    long nanos = System.nanoTime() - c.rebuildStart;
    c.rebuildStart = 0L;
    // 5000000000 ns is 5 s; longer spans are dropped, not recorded.
    if (nanos > 5000000000L) return; // implausibly long, ignored
    boolean accurate = c.accurate;
    PanelAcc payer = c.panel;
    synchronized (LOCK) {
        if (!on) return;
        NetAcc n = nets.computeIfAbsent(net, NetAcc::new);
        n.rebuilds++;
        if (accurate) n.accurate++;
        n.nanos += nanos;
        if (nanos > n.max) n.max = nanos;
        // Links and items are overwritten, so the row shows the last rebuild in the window.
        n.links = links;
        n.items = items;
        // Any outcome other than 2 or 3, including unknown values, counts as merged.
        if (outcome != 2 && outcome != 3) {
            n.merged++;
            n.mergeNanos += nanos;
        } else {
            n.reused++;
            n.reuseNanos += nanos;
            if (outcome == 3) n.patched++;
        }
        if (payer != null) {
            // The one-element array is a mutable counter, so the count is bumped in place without
            // a second put.
            n.payers.computeIfAbsent(payer, k -> new int[1])[0]++;
            payer.rebuilds++;
            if (accurate) payer.accurateRebuilds++;
            payer.rebuildNanos += nanos;
        } else {
            n.other++;
            n.otherNanos += nanos;
        }
    }
}

/** A packager rescanned: charged to the packager and, outside a rebuild, to the current panel. */
public static void packagerRescan(PackagerBlockEntity pbe, long nanos) {
    Ctx c = CTX.get();
    // Scans that run inside a rebuild are already part of the rebuild's time, which rebuildEnd
    // charges to the panel. Charging them here as well would count that time twice.
    PanelAcc payer = c.rebuildStart != 0L ? null : c.panel; // scans inside a rebuild are not charged to the panel
    synchronized (LOCK) {
        if (!on) return;
        PackAcc p = packs.computeIfAbsent(pbe, PackAcc::new);
        // The packager's accumulator is new each window, so this runs once per packager per
        // window.
        if (p.rescans == 0) { // first scan this window: record the inventory size + class once
            try {
                IItemHandler inv = pbe.targetInventory == null ? null : pbe.targetInventory.getInventory();
                p.slots = inv == null ? 0 : inv.getSlots();
                if (inv != null) p.inv = inv.getClass().getSimpleName();
            } catch (RuntimeException ignored) {}
        }
        p.rescans++; p.nanos += nanos;
        if (nanos > p.max) p.max = nanos;
        if (payer != null) { payer.rescans++; payer.rescanNanos += nanos; }
    }
}

/** A packager cache hit, from the CTC cache or from Create's own. */
public static void packagerHit(PackagerBlockEntity pbe, boolean ctc) {
    synchronized (LOCK) {
        if (!on) return;
        PackAcc p = packs.computeIfAbsent(pbe, PackAcc::new);
        // No rescan may have recorded the inventory yet: record it on a CTC hit.
        if (ctc && "?".equals(p.inv)) {
            try {
                IItemHandler inv = pbe.targetInventory == null ? null : pbe.targetInventory.getInventory();
                p.slots = inv == null ? 0 : inv.getSlots();
                if (inv != null) p.inv = inv.getClass().getSimpleName();
            } catch (RuntimeException ignored) {}
        }
        if (ctc) p.ctcHits++; else p.createHits++;
    }
}

/** A print hit for a packager. */
public static void packagerPrintHit(PackagerBlockEntity pbe) {
    synchronized (LOCK) {
        if (!on) return;
        PackAcc p = packs.computeIfAbsent(pbe, PackAcc::new);
        describeInv(p);
        p.printHits++;
    }
}

/** A print miss for a packager. */
public static void packagerPrintMiss(PackagerBlockEntity pbe) {
    synchronized (LOCK) {
        if (!on) return;
        packs.computeIfAbsent(pbe, PackAcc::new).printMisses++;
    }
}

/** Records the packager's target inventory size and class once per window. */
private static void describeInv(PackAcc p) {
    // Returns early once described. A null inventory leaves "?" with 0 slots, so a later call
    // tries again.
    if (!"?".equals(p.inv)) return;
    try {
        IItemHandler inv = p.packager.targetInventory == null ? null : p.packager.targetInventory.getInventory();
        p.slots = inv == null ? 0 : inv.getSlots();
        if (inv != null) p.inv = inv.getClass().getSimpleName();
    } catch (RuntimeException ignored) {}
}

/* ------------------------------- window ------------------------------- */

public static void serverTick() {
    // Drop a panel context that a missed panelExit may have left behind.
    CTX.get().panel = null;

    // Follow the Tick Profiler's on/off state; a flip resets the window.
    boolean want = TickProfiler.isActive();
    // Any flip clears the accumulators. Turning off also drops the published snapshot and windows.
    if (want != on) {
        on = want;
        synchronized (LOCK) {
            clearLocked();
        }
        if (!want) { snapshot = null; windows = List.of(); return; }
    }
    if (!on) return;
    // The window starts on the first active tick after a clear.
    if (windowStartNanos == 0L) windowStartNanos = System.nanoTime();
    // publish() ends in clearLocked(), so the count restarts at 0 after 100 ticks.
    if (++ticks >= WINDOW_TICKS) publish();
}

/** Caller holds {@link #LOCK}: counters and the window start reset together. */
private static void clearLocked() {
    panels.clear(); nets.clear(); packs.clear();
    ticks = 0; windowStartNanos = 0L;
}

/* ----------------------------- snapshot types ----------------------------- */

private static String dimOf(Level l) { return l == null ? "?" : l.dimension().location().toString(); }

/**
 * Shows the first 8 characters of the UUID string, e.g. "123e4567-e89b-..." becomes "123e4567".
 */
private static String shortNet(UUID id) { return id == null ? "-" : id.toString().substring(0, 8); }

private static String describe(PanelAcc a) {
    BlockPos p = a.panel.blockEntity.getBlockPos();
    // Format "(x,y,z)SLOT", as listed in NetSnap payers.
    return "(" + p.getX() + "," + p.getY() + "," + p.getZ() + ")" + a.panel.getPanelPosition().slot().name();
}

/** One Factory Panel row for the window. */
public record PanelSnap(
        String dim, int x, int y, int z, String slot,
        String item, boolean restocker, String net,
        long monNanos, int monCalls,
        long reqNanos, int reqCalls, long maxCall,
        long rebuildNanos, int rebuilds, int accurateRebuilds,
        long rescanNanos, int rescans,
        int sendData, int sent, int okEffects, int failEffects, int busy) {
    /**
     * Only monitoring plus request time; rebuild and rescan time are not added.
     */
    public long total() { return monNanos + reqNanos; }
}

/** One network row; {@code payers} lists the top panels as "(x,y,z)slot x&lt;rebuilds&gt;". */
public record NetSnap(String net, int rebuilds, int accurate, long nanos, long max, int links, int items,
        List<String> payers, int other, long otherNanos,
        int reused, int patched, long reuseNanos, int merged, long mergeNanos) {}

/** One packager row for the window. */
public record PackSnap(
        String dim, int x, int y, int z, String inv, int slots,
        int rescans, long nanos, long max,
        int busy,
        int ctcHits, int createHits,
        int printHits, int printMisses) {}

/** Packager totals over the window, summed across every packager. */
public record PackTotals(long rescans, long rescanNanos, long ctcHits, long createHits,
        long printHits, long printMisses) {}

/**
 * Panel request totals over the window.
 *
 * @param requesting    panels with any effect, send or busy count
 * @param sentGauges    panels with at least one send
 * @param stuckGauges   panels with success effects but no send
 * @param failingGauges panels with failure effects only
 */
public record Totals(int requesting, int sent, int ok, int fail, int busy,
        int sentGauges, int stuckGauges, int failingGauges) {}

/**
 * The whole window snapshot.
 *
 * @param ticks   server ticks in the window
 * @param seconds the wall-clock window length in seconds
 */
public record Snapshot(
        int ticks, double seconds,
        int panelsSeen, int emptySlots,
        long monCalls, long panelNanos,
        List<PanelSnap> panels,
        List<NetSnap> nets,
        List<PackSnap> packs,
        List<PackSnap> busy,
        Totals totals,
        PackTotals packTotals) {}

/** Latest published snapshot; built fully before this volatile store. */
public static volatile Snapshot snapshot = null;

/** Number of windows kept in {@link #windows}, newest first. */
public static final int KEEP_WINDOWS = 6;

/** Maximum keys per map in a kept window. */
public static final int MAX_WINDOW_KEYS = 10000;

public record NetWin(int rebuilds, int accurate, long nanos, long max,
        String topPayer, int topPayerCount, int other) {}

public record Window(int ticks, double seconds,
        Map<String, PanelSnap> panels, Map<String, PackSnap> packs, Map<UUID, NetWin> nets) {}

/**
 * Replaced whole and never mutated; newest window first.
 */
public static volatile List<Window> windows = List.of();

/** Key of a panel row: dimension, packed position and slot. */
public static String panelKey(String dim, long packed, String slot) {
    // For example, dim "d", packed 5 and slot "S" give "d|5|S".
    return dim + "|" + packed + "|" + slot;
}

/** Key of a packager row: dimension and packed position. */
public static String packKey(String dim, long packed) {
    return dim + "|" + packed;
}

private static void publish() {
  synchronized (LOCK) {
    // Read here because clearLocked() at the end zeroes ticks.
    int win = ticks; // snapshot the length before clearLocked() zeroes the counter
    // Real window length from the wall clock.
    double seconds = Math.max(0.05, (System.nanoTime() - windowStartNanos) / 1e9);
    long monCalls = 0, nanos = 0; int emptySlots = 0;
    Map<String, PanelSnap> mp = new HashMap<>();
    for (PanelAcc a : panels.values()) {
        // Empty-filter panels still add to monCalls and nanos before they are skipped below.
        monCalls += a.monCalls; nanos += a.monNanos + a.reqNanos;
        FactoryPanelBehaviour b = a.panel;
        BlockPos p = b.blockEntity.getBlockPos();
        String item;
        try {
            ItemStack f = b.getFilter();
            item = f.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(f.getItem()).toString();
        } catch (Throwable t) { item = "?"; }
        // Panels with an empty filter get no row and are not counted in panelsSeen (mp.size()),
        // only in emptySlots.
        if (item == null) { emptySlots++; continue; }
        boolean restocker = b.blockEntity instanceof FactoryPanelBlockEntity fp && fp.restocker;
        String dim = dimOf(b.getWorld()), slot = b.getPanelPosition().slot().name();
        PanelSnap n = new PanelSnap(dim, p.getX(), p.getY(), p.getZ(), slot,
                item, restocker, shortNet(b.network),
                a.monNanos, a.monCalls, a.reqNanos, a.reqCalls, a.maxCall,
                a.rebuildNanos, a.rebuilds, a.accurateRebuilds, a.rescanNanos, a.rescans,
                a.sendData, a.sent, a.okEffects, a.failEffects, a.busy);
        // Panels at the same position and slot are summed into one row.
        mp.merge(dim + "|" + p.asLong() + "|" + slot, n,
                (o, x) -> new PanelSnap(x.dim(), x.x(), x.y(), x.z(), x.slot(), x.item(), x.restocker(), x.net(),
                        o.monNanos() + x.monNanos(), o.monCalls() + x.monCalls(),
                        o.reqNanos() + x.reqNanos(), o.reqCalls() + x.reqCalls(), Math.max(o.maxCall(), x.maxCall()),
                        o.rebuildNanos() + x.rebuildNanos(), o.rebuilds() + x.rebuilds(),
                        o.accurateRebuilds() + x.accurateRebuilds(), o.rescanNanos() + x.rescanNanos(),
                        o.rescans() + x.rescans(), o.sendData() + x.sendData(), o.sent() + x.sent(),
                        o.okEffects() + x.okEffects(), o.failEffects() + x.failEffects(), o.busy() + x.busy()));
    }
    int tReq = 0, tSent = 0, tOk = 0, tFail = 0, tBusy = 0, gSent = 0, gStuck = 0, gFail = 0;
    List<PanelSnap> ps = new ArrayList<>(mp.values());
    for (PanelSnap x : ps) {
        // Requesting counts effects, sends and busy; sendData is not part of it.
        if (x.okEffects() + x.failEffects() + x.busy() + x.sent() > 0) tReq++;
        tSent += x.sent(); tOk += x.okEffects(); tFail += x.failEffects(); tBusy += x.busy();
        // Each panel lands in at most one gauge class: sent wins over stuck, and stuck wins over
        // failing.
        if (x.sent() > 0) gSent++;
        else if (x.okEffects() > 0) gStuck++;
        else if (x.failEffects() > 0) gFail++;
    }
    Totals totals = new Totals(tReq, tSent, tOk, tFail, tBusy, gSent, gStuck, gFail);
    // Sorted by total time, descending.
    ps.sort((x, y) -> Long.compare(y.total(), x.total()));
    List<NetSnap> ns = new ArrayList<>(nets.size());
    for (NetAcc n : nets.values()) {
        List<Map.Entry<PanelAcc, int[]>> pay = new ArrayList<>(n.payers.entrySet());
        // Sorted by count, descending; ties follow identity-map order.
        pay.sort((x, y) -> Integer.compare(y.getValue()[0], x.getValue()[0]));
        List<String> top = new ArrayList<>();
        // Keeps at most the top 3 payers.
        for (Map.Entry<PanelAcc, int[]> e : pay.subList(0, Math.min(3, pay.size())))
            top.add(describe(e.getKey()) + " x" + e.getValue()[0]);
        ns.add(new NetSnap(shortNet(n.id), n.rebuilds, n.accurate, n.nanos, n.max, n.links, n.items,
                List.copyOf(top), n.other, n.otherNanos,
                n.reused, n.patched, n.reuseNanos, n.merged, n.mergeNanos));
    }
    ns.sort((x, y) -> Long.compare(y.nanos(), x.nanos()));
    List<PackSnap> ks = new ArrayList<>(packs.size());
    // Packager totals over the window, in the same pass.
    long tRescans = 0, tRescanNanos = 0, tCtc = 0, tCreate = 0, tPrint = 0, tPrintMiss = 0;
    for (PackAcc k : packs.values()) {
        BlockPos p = k.packager.getBlockPos();
        ks.add(new PackSnap(dimOf(k.packager.getLevel()), p.getX(), p.getY(), p.getZ(), k.inv, k.slots, k.rescans, k.nanos, k.max,
                k.busy, k.ctcHits, k.createHits, k.printHits, k.printMisses));
        tPrint += k.printHits; tPrintMiss += k.printMisses;
        tRescans += k.rescans; tRescanNanos += k.nanos; tCtc += k.ctcHits; tCreate += k.createHits;
    }
    // The busy list is built before the removeIf below, so a packager with only busy counts still
    // appears here.
    List<PackSnap> busy = new ArrayList<>();
    for (PackSnap k : ks) if (k.busy() > 0) busy.add(k);
    busy.sort((x, y) -> Integer.compare(y.busy(), x.busy()));
    // Drop packagers without rescans, CTC hits or print hits.
    ks.removeIf(k -> k.rescans() == 0 && k.ctcHits() == 0 && k.printHits() == 0);
    ks.sort((x, y) -> x.nanos() != y.nanos() ? Long.compare(y.nanos(), x.nanos())
            : Integer.compare(y.ctcHits() + y.printHits(), x.ctcHits() + x.printHits())); // ties: more CTC + print hits first
    // Row lists are capped at 40/15/15/10, but totals cover every row. Readers see the whole
    // snapshot through one volatile store.
    snapshot = new Snapshot(win, seconds,
            mp.size(), emptySlots, monCalls, nanos,
            List.copyOf(ps.subList(0, Math.min(40, ps.size()))),
            List.copyOf(ns.subList(0, Math.min(15, ns.size()))),
            List.copyOf(ks.subList(0, Math.min(15, ks.size()))),
            List.copyOf(busy.subList(0, Math.min(10, busy.size()))),
            totals,
            new PackTotals(tRescans, tRescanNanos, tCtc, tCreate, tPrint, tPrintMiss));

    // Rolling history - see KEEP_WINDOWS above.
    try {
        // Runs under LOCK and before clearLocked(), because it reads packs and nets directly.
        publishWindow(win, seconds, mp, ps);
    } catch (Throwable t) {
        // A failed window copy leaves the snapshot above intact.
        windows = List.of(); // never leave a partial/stale ring visible
        if (!windowErrorLogged) {
            windowErrorLogged = true;
            CreateTickController.LOGGER.warn(
                    "[CTC] Logistics probe: window copy for the logistics view failed (skipped): {}", t.toString());
        }
    }
    clearLocked(); // window done - re-zero in the same critical section
  }
}

/** Logs a failed window copy only once. */
private static boolean windowErrorLogged = false;

/** Adds the just-published window to the front of {@link #windows}, keeping at most
 *  {@link #KEEP_WINDOWS}; each map is capped at {@link #MAX_WINDOW_KEYS}. */
private static void publishWindow(int win, double seconds,
        Map<String, PanelSnap> mp, List<PanelSnap> ps) {
    // Panels: above the cap keep the costliest (ps is sorted by total, descending).
    Map<String, PanelSnap> pm;
    if (mp.size() > MAX_WINDOW_KEYS) {
        // Twice the capacity keeps the map below HashMap's default 0.75 load factor, so it never
        // rehashes.
        pm = new HashMap<>(MAX_WINDOW_KEYS * 2);
        for (PanelSnap x : ps) {
            // ps is sorted costliest first, so the cap keeps the costliest panels.
            if (pm.size() >= MAX_WINDOW_KEYS) break;
            pm.put(panelKey(x.dim(), BlockPos.asLong(x.x(), x.y(), x.z()), x.slot()), x);
        }
    } else {
        pm = new HashMap<>(mp);
    }
    // Packagers: capped in iteration order; rows at the same position are summed.
    Map<String, PackSnap> km = new HashMap<>();
    for (PackAcc k : packs.values()) {
        // Packagers and networks are capped in map iteration order, not by cost.
        if (km.size() >= MAX_WINDOW_KEYS) break;
        BlockPos p = k.packager.getBlockPos();
        String dim = dimOf(k.packager.getLevel());
        PackSnap n = new PackSnap(dim, p.getX(), p.getY(), p.getZ(), k.inv, k.slots, k.rescans, k.nanos, k.max,
                k.busy, k.ctcHits, k.createHits, k.printHits, k.printMisses);
        // Two packager objects at one position sum their counts. inv and slots come from the later
        // one.
        km.merge(packKey(dim, p.asLong()), n,
                (o, x) -> new PackSnap(x.dim(), x.x(), x.y(), x.z(), x.inv(), x.slots(),
                        o.rescans() + x.rescans(), o.nanos() + x.nanos(), Math.max(o.max(), x.max()),
                        o.busy() + x.busy(), o.ctcHits() + x.ctcHits(), o.createHits() + x.createHits(),
                        o.printHits() + x.printHits(), o.printMisses() + x.printMisses()));
    }
    // Networks: capped in iteration order; the top payer is stored as its panelKey.
    Map<UUID, NetWin> nm = new HashMap<>();
    for (NetAcc n : nets.values()) {
        if (nm.size() >= MAX_WINDOW_KEYS) break;
        PanelAcc top = null; int topCount = 0;
        for (Map.Entry<PanelAcc, int[]> e : n.payers.entrySet())
            if (e.getValue()[0] > topCount) { topCount = e.getValue()[0]; top = e.getKey(); }
        String topKey = null;
        if (top != null) {
            BlockPos p = top.panel.blockEntity.getBlockPos();
            topKey = panelKey(dimOf(top.panel.getWorld()), p.asLong(), top.panel.getPanelPosition().slot().name());
        }
        nm.put(n.id, new NetWin(n.rebuilds, n.accurate, n.nanos, n.max, topKey, topCount, n.other));
    }
    Window w = new Window(win, seconds,
            Collections.unmodifiableMap(pm), Collections.unmodifiableMap(km), Collections.unmodifiableMap(nm));
    // The list is read once and replaced whole. A reader sees either the old ring or the new one,
    // never a half-built list.
    List<Window> old = windows;
    List<Window> next = new ArrayList<>(KEEP_WINDOWS);
    next.add(w);
    // Newest first, then the older windows up to KEEP_WINDOWS.
    for (int i = 0; i < old.size() && next.size() < KEEP_WINDOWS; i++) next.add(old.get(i));
    windows = List.copyOf(next);
}

/** Turns the probe off and drops all collected data. */
public static void clear() {
    // The flag drops first so hooks that check it stop adding. Only the calling thread's context
    // is cleared.
    on = false;
    CTX.get().panel = null;
    snapshot = null; windows = List.of(); // no stale render after a reset
    synchronized (LOCK) {
        clearLocked();
    }
}
}
