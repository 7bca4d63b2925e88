package com.example.createtickcontroller.util;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * {@code networkSummaryReuse}: serves a network's stock summary from the previous build when the
 * link summaries merged into it are unchanged, or patches the previous result when only counts
 * changed.
 *
 * <p>One record is kept per network. Each link summary added during a build is compared against
 * the record's snapshot at the same position; matching links may be deferred and are only
 * forwarded into the caller's summary when a mismatch or the end of the build needs them.
 * Served summaries are always fresh exact copies of the stored pristine result.
 */
public final class NetworkSummaryReuse {

    private NetworkSummaryReuse() {}

    /** Set once a stock summary stored link stacks without copying them; the layer then stays off
     *  until the next restart. */
    private static volatile boolean uncopiedEntrySeen = false;

    /** Latched by any internal failure; {@link #enabled()} then stays false until the next restart. */
    private static volatile boolean broken = false;

    private static volatile int structure = 0;          // 0 unknown, 1 ok, -1 fault
    private static Field fItems;
    private static Field fTotal;
    /** Whether NETS may hold any entry, so a disabled layer clears it only once. */
    private static volatile boolean recordsPresent = false;

    /** Called when a stock summary entry was stored without the per-entry stack copy. */
    public static void entryStoredWithoutCopy() {
        // The layer is latched off and this is logged once per process.
        if (!uncopiedEntrySeen) {
            uncopiedEntrySeen = true;
            CreateTickController.LOGGER.info("[CTC] networkSummaryReuse off until restart: inventorySummaryStackCopy was switched off, stock summaries may now share live slot stacks");
        }
    }

    public static boolean summaryEntriesCopied() {
        return TickControllerConfig.inventorySummaryStackCopy && !uncopiedEntrySeen;
    }

    public static boolean enabled() {
        return TickControllerConfig.networkSummaryReuse && TickControllerConfig.inventorySummaryStackCopy
            && !uncopiedEntrySeen && !broken && structureOk();
    }

    /** One-line state for the dashboard. */
    public static String stateLabel() {
        if (!TickControllerConfig.networkSummaryReuse) {
            return "désactivée";
        }
        if (!TickControllerConfig.inventorySummaryStackCopy || uncopiedEntrySeen) {
            return "inactive (copie des piles du résumé coupée)";
        }
        if (broken || structure < 0) {
            return "inactive (erreur, voir le log)";
        }
        return "activée";
    }

    private static void fail(String why) {
        if (!broken) {
            broken = true;
            CreateTickController.LOGGER.warn("[CTC] networkSummaryReuse disabled until restart: {}", why);
        }
        // Stored records are dropped on every failure, not only the first.
        clear();
    }

    /** One-time structural probe of {@link InventorySummary} / {@link BigItemStack}. Unexpected
     *  fields or a non-identity item map keep the layer off; also captures the two fields used
     *  reflectively by {@link #exactCopy}. */
    private static boolean structureOk() {
        // The volatile fast path avoids locking once the probe has settled to 1 or -1.
        int s = structure;
        if (s != 0) {
            return s > 0;
        }
        synchronized (NetworkSummaryReuse.class) {
            if (structure != 0) {
                return structure > 0;
            }
            try {
                // exact field sets: any added or renamed instance field turns the layer off
                Set<String> sf = instanceFields(InventorySummary.class);
                Set<String> bf = instanceFields(BigItemStack.class);
                if (!sf.equals(Set.of("items", "stacksByCount", "totalCount", "contributingLinks"))
                        || !bf.equals(Set.of("stack", "count"))) {
                    throw new IllegalStateException("unexpected fields " + sf + " / " + bf);
                }
                Field items = InventorySummary.class.getDeclaredField("items");
                Field total = InventorySummary.class.getDeclaredField("totalCount");
                if (items.getType() != Map.class || total.getType() != int.class) {
                    throw new IllegalStateException("unexpected field types");
                }
                items.setAccessible(true);
                total.setAccessible(true);
                // A fresh instance is checked because exactCopy clones the item map as an
                // IdentityHashMap.
                if (items.get(new InventorySummary()).getClass() != IdentityHashMap.class) {
                    throw new IllegalStateException("items is not an IdentityHashMap");
                }
                fItems = items;
                fTotal = total;
                structure = 1;
            } catch (Throwable t) {
                structure = -1;
                CreateTickController.LOGGER.warn("[CTC] networkSummaryReuse unavailable: {}", t.toString());
            }
            return structure > 0;
        }
    }

    private static Set<String> instanceFields(Class<?> c) {
        Set<String> out = new HashSet<>();
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                out.add(f.getName());
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // state
    // ---------------------------------------------------------------------------------------------

    /** A network's single record. The pristine is never handed out, only exact copies of it. */
    static final class Rec {
        final InventorySummary pristine;
        /** The link summary object added at each position */
        final Object[] refs;
        /** The snapshot of each position's link summary */
        final Snap[] snaps;

        Rec(InventorySummary pristine, Object[] refs, Snap[] snaps) {
            this.pristine = pristine;
            this.refs = refs;
            this.snaps = snaps;
        }
    }

    /** Read-only snapshot of one link summary's entries, in item-map iteration order. */
    static final class Snap {
        final Item[] items;
        final ItemStack[] stacks;
        final int[] counts;
        /** The link summary's {@code contributingLinks} at capture time */
        final int contributing;
        /** The summary's total count at capture */
        final int total;
        /** The summary's item map size at capture */
        final int keys;
        /** Every captured count was > 0 */
        final boolean positive;

        Snap(Item[] items, ItemStack[] stacks, int[] counts, int contributing, int total, int keys,
             boolean positive) {
            this.items = items;
            this.stacks = stacks;
            this.counts = counts;
            this.contributing = contributing;
            this.total = total;
            this.keys = keys;
            this.positive = positive;
        }
    }

    static final class Net {
        /** The network's single record, replaced as a whole, never mutated in place. */
        Rec rec;
        int misses;
        int skip;          // builds left to sit out after a burst of misses
    }

    /** Networks kept at most; the least recently used one is evicted. */
    public static final int MAX_NETWORKS = 64;

    /** A record whose item entries exceed this count is not kept. */
    public static final int MAX_ENTRIES = 250_000;

    /** Patching is refused once the total count reaches this bound. */
    private static final long HALF_INF = 500_000_000L;

    // access-ordered, so the eldest entry is the least recently used network
    private static final LinkedHashMap<UUID, Net> NETS = new LinkedHashMap<>(16, 0.75f, true) {
        // Because the map is access-ordered, this evicts the least recently used network once more
        // than 64 are held.
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Net> eldest) {
            return size() > MAX_NETWORKS;
        }
    };

    /** Per-thread build context. Depth counts nested {@code begin} calls; only depth 1 is tracked. */
    static final class Ctx {
        int depth;
        long start; // nanotime of the current top-level begin
        int mode;   // MODE_*
        UUID net;
        Rec rec;    // the record this build compares against (null = none yet)
        InventorySummary target;
        int deferred;
        boolean anyDelta;
        boolean positive;   // every captured link count > 0
        boolean refsChanged;
        long entries;       // item entries across this build's snapshots
        /** What the most recent top-level build concluded (one of the outcome constants). */
        int outcome;
        final ArrayList<Object> refs = new ArrayList<>();
        final ArrayList<Snap> snaps = new ArrayList<>();
        Snap captured;      // the snapshot made by the last capture that found a difference
        Item[] bufItems = new Item[256];
        ItemStack[] bufStacks = new ItemStack[256];
        int[] bufCounts = new int[256];

        void reset() {
            mode = MODE_NONE; net = null; rec = null; target = null;
            deferred = 0; anyDelta = false; positive = true; refsChanged = false; entries = 0; captured = null;
            refs.clear(); snaps.clear();
        }
    }

    public static final int NONE = 0, MERGED = 1, REUSED = 2, PATCHED = 3;
    private static final int MODE_NONE = 0, MODE_DEFER = 1, MODE_EAGER = 2;

    private static final ThreadLocal<Ctx> CTX = ThreadLocal.withInitial(Ctx::new);

    // ---------------------------------------------------------------------------------------------
    // session / invalidation
    // ---------------------------------------------------------------------------------------------

    public static void clear() {
        synchronized (NETS) {
            NETS.clear();
            recordsPresent = false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the per-network build wrap
    // ---------------------------------------------------------------------------------------------

    /** Starts a network summary build. With a record present, matching links are deferred;
     *  without one, every link is captured for a new record. */
    public static void begin(UUID net) {
        Ctx c = CTX.get();
        long now = System.nanoTime();
        // A nested begin ends tracking for the enclosing build. Its deferred links are forwarded
        // first, and later adds go straight through.
        if (c.depth > 0) {
            if (c.deferred > 0) {
                flush(c); // deferred links of the enclosing build must not be lost
            }
            c.mode = MODE_NONE;
            // a build that never finished would leave depth stuck: reset it after 2 s
            if (now - c.start > 2_000_000_000L) {
                c.depth = 0;
            }
        }
        c.depth++;
        if (c.depth != 1) {
            return;
        }
        c.reset();
        c.outcome = NONE;
        c.start = now;
        if (net != null && enabled()) {
            synchronized (NETS) {
                // The lookup also refreshes the network's place in the access order, so active
                // networks are not evicted.
                Net n = NETS.computeIfAbsent(net, k -> new Net());
                recordsPresent = true;
                if (n.skip > 0) {
                    // backing off after repeated misses: this build runs untracked
                    n.skip--;
                    return;
                }
                c.rec = n.rec;
            }
            c.net = net;
            // With a record, matching links are deferred. Without one, every link is captured and
            // added normally.
            c.mode = c.rec != null ? MODE_DEFER : MODE_EAGER;
        } else if (recordsPresent) {
            clear();
        }
    }

    /** Called for each link summary added into {@code target}. Returns true when the add was
     *  deferred and the caller must skip it. */
    public static boolean onAdd(InventorySummary target, InventorySummary summary) {
        Ctx c = CTX.get();
        if (c.depth != 1 || c.mode == MODE_NONE) {
            return false;
        }
        try {
            // The first add fixes the target. Adds into a different summary abandon tracking,
            // after forwarding what was deferred.
            if (c.target == null) {
                c.target = target;
            } else if (c.target != target) {
                flush(c);
                c.mode = MODE_NONE;
                return false;
            }
            int k = c.refs.size();
            Rec rec = c.rec;
            Snap old = (rec != null && k < rec.snaps.length) ? rec.snaps[k] : null;
            Snap snap;
            int cmp;
            // same object with the same size, total and contributing count: reuse the old snapshot
            if (old != null && summary == rec.refs[k] && quickSame(summary, old)) {
                snap = old;
                cmp = 0;
            } else {
                cmp = capture(c, summary, old);
                // When the contents are identical, the old Snap instance is kept. applyDeltas
                // relies on this, because it treats `s == o` as "position unchanged".
                snap = (cmp == 0) ? old : c.captured;
                // This is set even when the contents match, so the refreshed record stores the new
                // object. The next build can then take the quickSame shortcut.
                c.refsChanged = true;
            }
            c.refs.add(summary);
            c.snaps.add(snap);
            c.positive &= snap.positive;
            c.entries += snap.counts.length;
            if (cmp == 1) {
                c.anyDelta = true;
            }
            if (c.mode != MODE_DEFER) {
                return false;
            }
            if (cmp == 2) {
                flush(c);        // a layout change ends deferral: forward what was deferred, then add eagerly
                c.mode = MODE_EAGER;
                return false;
            }
            c.deferred++;
            return true;
        } catch (Throwable t) {
            // On failure, the deferred links are still forwarded so the caller's summary stays
            // complete.
            fail("error while comparing a link summary: " + t);
            try {
                flush(c);
            } finally {
                c.mode = MODE_NONE;
            }
            return false;
        }
    }

    /** Ends a network summary build and returns the summary to hand to the caller: a copy of the
     *  record when reused or patched, otherwise {@code result}. */
    public static InventorySummary finish(InventorySummary result) {
        Ctx c = CTX.get();
        // A nested finish only unwinds depth. Only the outermost call concludes the build.
        if (c.depth > 1) {
            c.depth--;
            return result;
        }
        c.depth = 0;
        c.outcome = NONE;
        // With no tracking or no result, nothing is recorded and the outcome stays NONE.
        if (c.mode == MODE_NONE || result == null) {
            c.reset();
            return result;
        }
        try {
            int positions = c.refs.size();
            // links were merged but none passed through onAdd
            if (positions == 0 && result.contributingLinks != 0) {
                fail("the add(InventorySummary) wrap did not run");
                return result;
            }
            // Deferred links are forwarded before failing, so the merged summary is not left
            // missing them.
            if (positions > 0 && result != c.target) {
                flush(c);
                fail("createSummaryOfNetwork returned another summary than it merged into");
                return result;
            }
            if (c.mode == MODE_DEFER) {
                Rec rec = c.rec;
                // Serving or patching needs the same number of positions as the record and the
                // same total contributing count. Otherwise the build falls through to a full
                // merge.
                if (positions == rec.snaps.length && contributingMatches(c, result, rec)) {
                    // This copy is made before deltas are applied, so the pristine is never
                    // modified or handed out.
                    InventorySummary out = exactCopy(rec.pristine);
                    if (!c.anyDelta) {
                        // all positions unchanged: serve the record, refreshing its refs if objects moved
                        Rec newRec = c.refsChanged ? new Rec(rec.pristine, c.refs.toArray(), c.snaps.toArray(new Snap[0])) : null;
                        hit(c.net, newRec);
                        c.outcome = REUSED;
                        return out;
                    }
                    if (applyDeltas(out, c, rec)) {
                        // The record stores its own copy of `out`, because `out` goes to the
                        // caller, who may modify it.
                        hit(c.net, new Rec(exactCopy(out), c.refs.toArray(), c.snaps.toArray(new Snap[0])));
                        c.outcome = PATCHED;
                        return out;
                    }
                }
                // no match: forward the deferred links so the caller's summary is complete
                flush(c);
            }
            // Above MAX_ENTRIES the record is replaced with null. The network's next build then
            // captures eagerly.
            merged(c.net, c.entries <= MAX_ENTRIES ? new Rec(exactCopy(result), c.refs.toArray(), c.snaps.toArray(new Snap[0])) : null);
            c.outcome = MERGED;
            return result;
        } catch (Throwable t) {
            fail("error while finishing a network summary: " + t);
            if (c.deferred > 0) {
                flush(c);
            }
            return result;
        } finally {
            // The context is reset on every path, including early returns and failures.
            c.reset();
        }
    }

    /** What the most recent build on this thread concluded: {@link #NONE}, {@link #MERGED},
     *  {@link #REUSED} or {@link #PATCHED}. */
    public static int lastOutcome() { return CTX.get().outcome; }

    // ---------------------------------------------------------------------------------------------
    // per-link comparison
    // ---------------------------------------------------------------------------------------------

    private static boolean quickSame(InventorySummary s, Snap old) {
        return s.getItemMap().size() == old.keys && s.getTotalCount() == old.total
            && s.contributingLinks == old.contributing;
    }

    /** Walks {@code s}'s entries and compares them position by position against {@code old}.
     *  Returns 0 = identical, 1 = same layout with changed counts, 2 = layout or contributing
     *  count changed. On a non-zero result the new snapshot is left in {@code c.captured}. */
    private static int capture(Ctx c, InventorySummary s, Snap old) {
        int n = 0;
        boolean posEq = old != null;
        boolean same = true;
        boolean positive = true;
        int oldLen = (old == null) ? 0 : old.counts.length;
        for (Map.Entry<Item, List<BigItemStack>> e : s.getItemMap().entrySet()) {
            Item item = e.getKey();
            for (BigItemStack b : e.getValue()) {
                // The buffers double when full, for example 256 to 512. They are reused across
                // captures on this thread.
                if (n == c.bufItems.length) {
                    c.bufItems = Arrays.copyOf(c.bufItems, n * 2);
                    c.bufStacks = Arrays.copyOf(c.bufStacks, n * 2);
                    c.bufCounts = Arrays.copyOf(c.bufCounts, n * 2);
                }
                ItemStack st = b.stack;
                int cnt = b.count;
                c.bufItems[n] = item;
                c.bufStacks[n] = st;
                c.bufCounts[n] = cnt;
                if (cnt <= 0) {
                    positive = false;
                }
                if (posEq) {
                    // Positions match only with the same Item instance and a stack that is
                    // identical or has the same item and components.
                    if (n < oldLen && old.items[n] == item
                        && (old.stacks[n] == st || ItemStack.isSameItemSameComponents(old.stacks[n], st))) {
                        if (old.counts[n] != cnt) {
                            same = false;
                        }
                    } else {
                        posEq = false; // out of range or a different stack at this position
                    }
                }
                n++;
            }
        }
        // A different entry count from the old snapshot is a layout change, even if every shared
        // position matched.
        if (posEq && n != oldLen) {
            posEq = false;
        }
        int contributing = s.contributingLinks;
        // Code 2 means the positions no longer line up or the contributing count changed. Only 0
        // or 1 keep the old layout, and only those can be patched later.
        int result = !(posEq && contributing == old.contributing) ? 2 : (same ? 0 : 1);
        if (result != 0) {
            c.captured = new Snap(
                Arrays.copyOf(c.bufItems, n),
                Arrays.copyOf(c.bufStacks, n),
                Arrays.copyOf(c.bufCounts, n),
                contributing,
                s.getTotalCount(),
                s.getItemMap().size(),
                positive);
        }
        // drop the buffers' references to the walked objects
        Arrays.fill(c.bufItems, 0, n, null);
        // Counts are primitives and need no clearing.
        Arrays.fill(c.bufStacks, 0, n, null);
        return result;
    }

    /** Adds the deferred links into the build's target summary and ends deferral. */
    private static void flush(Ctx c) {
        InventorySummary t = c.target;
        int d = c.deferred;
        // The count is zeroed before the target check, so deferral ends even without a target.
        c.deferred = 0;
        if (t == null) {
            return;
        }
        // Deferral only ever covers a leading run of positions, so the first d snapshots are
        // exactly the deferred links.
        for (int i = 0; i < d; i++) {
            Snap s = c.snaps.get(i);
            for (int j = 0; j < s.counts.length; j++) {
                t.add(s.stacks[j], s.counts[j]);
            }
            // The link's contributing count is forwarded from its snapshot along with its stacks.
            t.contributingLinks += s.contributing;
        }
    }

    /** The merged contributing count plus every deferred link's must equal the record's. */
    private static boolean contributingMatches(Ctx c, InventorySummary result, Rec rec) {
        long sum = result.contributingLinks;
        for (Snap s : c.snaps) {
            sum += s.contributing;
        }
        return sum == rec.pristine.contributingLinks;
    }

    // ---------------------------------------------------------------------------------------------
    // exact copies (reflective, the item map and total are not publicly settable)
    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Map<Item, List<BigItemStack>> items(InventorySummary s) throws IllegalAccessException {
        return (Map) fItems.get(s);
    }

    /** Deep, independent copy: fresh map, fresh lists and fresh stack instances with count 1. */
    static InventorySummary exactCopy(InventorySummary src) throws IllegalAccessException {
        InventorySummary out = new InventorySummary();
        Map<Item, List<BigItemStack>> m = items(src);
        // exactCopy clones the map as an IdentityHashMap. Any other map class is refused rather
        // than miscopied.
        if (m.getClass() != IdentityHashMap.class) {
            throw new IllegalStateException("items is " + m.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        IdentityHashMap<Item, List<BigItemStack>> map =
            (IdentityHashMap<Item, List<BigItemStack>>) ((IdentityHashMap<Item, List<BigItemStack>>) m).clone();
        for (Map.Entry<Item, List<BigItemStack>> e : map.entrySet()) {
            List<BigItemStack> l = e.getValue();
            // The list capacity is never below 10.
            ArrayList<BigItemStack> copy = new ArrayList<>(Math.max(10, l.size()));
            for (BigItemStack b : l) {
                // The stack instance carries only item and components, with count 1. The amount
                // lives in the BigItemStack count.
                copy.add(new BigItemStack(b.stack.copyWithCount(1), b.count));
            }
            e.setValue(copy);
        }
        fItems.set(out, map);
        // The total is not publicly settable, so it is copied reflectively.
        fTotal.setInt(out, fTotal.getInt(src));
        out.contributingLinks = src.contributingLinks;
        return out;
    }

    /** Applies each changed link's count differences to {@code out}, a copy of the record. Returns
     *  false when the result cannot be trusted and the caller's own merge must be used. */
    private static boolean applyDeltas(InventorySummary out, Ctx c, Rec rec) throws IllegalAccessException {
        // Any captured count of zero or less in this build rules out patching.
        if (!c.positive) {
            return false;
        }
        // The total is held as a long, so summing many deltas cannot wrap before the bound check.
        // HALF_INF also refuses records that are already large.
        long total = fTotal.getInt(rec.pristine);
        if (total >= HALF_INF) {
            return false;
        }
        Map<Item, List<BigItemStack>> m = items(out);
        for (int k = 0; k < rec.snaps.length; k++) {
            Snap s = c.snaps.get(k);
            Snap o = rec.snaps[k];
            // An identical Snap instance means the position is unchanged, as arranged by onAdd. It
            // contributes no delta.
            if (s == o) {
                continue;
            }
            // Patching needs the old snapshot to be all-positive and to have the same number of
            // entries as the new one.
            if (!o.positive || s.counts.length != o.counts.length) {
                return false;
            }
            for (int j = 0; j < s.counts.length; j++) {
                // Example: a captured count of 15 against a recorded 12 gives d = 3. The matching
                // stack in `out` and the running total both grow by 3.
                int d = s.counts[j] - o.counts[j];
                if (d == 0) {
                    continue;
                }
                List<BigItemStack> l = m.get(s.items[j]);
                BigItemStack hit = null;
                if (l != null) {
                    for (BigItemStack b : l) {
                        if (ItemStack.isSameItemSameComponents(b.stack, s.stacks[j])) {
                            hit = b;
                            break;
                        }
                    }
                }
                // The caller drops `out` when this returns false. Counts already patched into it
                // never reach anyone.
                if (hit == null) {
                    return false;
                }
                hit.count += d;
                total += d;
            }
        }
        // This is checked again before the narrowing cast. A negative total or one at the bound
        // falls back to the caller's own merge.
        if (total < 0 || total >= HALF_INF) {
            return false;
        }
        fTotal.setInt(out, (int) total);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // record bookkeeping
    // ---------------------------------------------------------------------------------------------

    private static void hit(UUID net, Rec newRec) {
        synchronized (NETS) {
            Net n = NETS.computeIfAbsent(net, k -> new Net());
            recordsPresent = true;
            // A null newRec keeps the stored record and only resets the miss counters.
            if (newRec != null) {
                n.rec = newRec;
            }
            n.misses = 0;
            n.skip = 0;
        }
    }

    private static void merged(UUID net, Rec rec) {
        synchronized (NETS) {
            Net n = NETS.computeIfAbsent(net, k -> new Net());
            recordsPresent = true;
            n.rec = rec;
            // Example: the 4th consecutive miss skips 2 builds, the 5th skips 4, and the 8th and
            // later skip 32.
            if (++n.misses >= 4) {
                // exponential backoff after repeated misses, capped at 32 skipped builds
                n.skip = 1 << Math.min(5, n.misses - 3);
            }
        }
    }
}
