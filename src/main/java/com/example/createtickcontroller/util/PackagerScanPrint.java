package com.example.createtickcontroller.util;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.mixin.PatchedDataComponentMapAccessor;
import com.simibubi.create.content.logistics.crate.BottomlessItemHandler;
import com.simibubi.create.content.logistics.packager.PackagerItemHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/**
 * Fingerprint of one packager scan of an inventory: per slot, the stack's item, count, component
 * prototype and patch, held by reference. A later read can be served from the previous scan when
 * {@link #matches(IItemHandler)} finds the inventory unchanged, reference for reference.
 */
public final class PackagerScanPrint {

    // Counters shown by ServerPerf160.
    public static final StripedCounter HITS = new StripedCounter();
    public static final StripedCounter MISSES = new StripedCounter();
    public static final StripedCounter EXPIRED = new StripedCounter();
    public static final StripedCounter RECORDED = new StripedCounter();
    public static final StripedCounter SKIPPED = new StripedCounter();
    public static final StripedCounter OFF_THREAD_HITS = new StripedCounter();
    public static final StripedCounter OFF_THREAD_FULL = new StripedCounter();
    public static final StripedCounter READ_ERRORS = new StripedCounter();
    public static final StripedCounter SLOTS_CHECKED = new StripedCounter();

    // Null until checked; the installed Create version cannot change within a run.
    private static volatile Boolean createValidated = null;

    private static final Set<String> VALIDATED_CREATE = Set.of("6.0.10");

    // Latched on the first linkage or accessor failure; stays set until restart.
    private static volatile boolean broken = false;

    /**
     * All conditions must hold. createValidated() is last, so its one-time check and log only run
     * once the cheaper conditions pass.
     */
    public static boolean enabled() {
        return TickControllerConfig.packagerScanCacheVanilla && !broken
                && NetworkSummaryReuse.summaryEntriesCopied()
                && !PackagerStockCoalesce.asyncBlocked() && createValidated();
    }

    /** The current state for {@code /ctc} diagnostics. */
    public static String stateLabel() {
        if (!TickControllerConfig.packagerScanCacheVanilla) {
            return "d\u00e9sactiv\u00e9";
        }
        if (broken) {
            return "inactif (erreur, voir le log)";
        }
        if (!createValidated()) {
            return "inactif (version de Create non valid\u00e9e)";
        }
        if (!NetworkSummaryReuse.summaryEntriesCopied()) {
            return "inactif (copie des piles du r\u00e9sum\u00e9 coup\u00e9e)";
        }
        if (PackagerStockCoalesce.asyncBlocked()) {
            return "bloqu\u00e9 (Tessellate asyncRegionLoops)";
        }
        return "activ\u00e9 (relu en entier au moins tous les "
                + TickControllerConfig.packagerScanCacheVanillaMaxTicks + " ticks)";
    }

    /**
     * Whether the installed Create version is one this feature was validated against. Checked once
     * and cached; the result is logged by whichever caller asks first.
     */
    public static boolean createValidated() {
        // No lock: concurrent first callers may each run the check and log, but they store the
        // same result.
        Boolean v = createValidated;
        if (v != null) {
            return v;
        }
        // Stays "-" when ModList or the Create container is absent. That value is never in the
        // validated set, so the feature stays off.
        String version = "-";
        boolean ok;
        try {
            ModContainer c = ModList.get() == null ? null
                    : ModList.get().getModContainerById("create").orElse(null);
            if (c != null) {
                version = c.getModInfo().getVersion().toString();
            }
            ok = VALIDATED_CREATE.contains(version);
        } catch (Throwable t) {
            ok = false;
        }
        createValidated = ok;
        if (ok) {
            CreateTickController.LOGGER.info(
                    "[CTC] packagerScanCacheVanilla available for Create {}", version);
        } else {
            CreateTickController.LOGGER.info("[CTC] packagerScanCacheVanilla inactive: Create {} not"
                    + " validated (validated: {}); packagers read their other inventories the normal"
                    + " Create way", version, VALIDATED_CREATE);
        }
        return ok;
    }

    /**
     * Whether a handler may be fingerprinted at all. Packager handlers, bottomless crate handlers
     * and versioned inventory wrappers are excluded.
     */
    public static boolean eligible(IItemHandler inv) {
        return inv != null
                && !(inv instanceof PackagerItemHandler)
                && !(inv instanceof BottomlessItemHandler)
                && !(inv instanceof VersionedInventoryWrapper);
    }

    /**
     * Build one print. A recycled print with large enough buffers donates them, so a steady read
     * allocates no new arrays.
     */
    public static PackagerScanPrint capture(IItemHandler inv, int slots, PackagerScanPrint recycled) {
        return new PackagerScanPrint(inv, slots, recycled);
    }

    // Weak, so a print does not keep the inventory alive.
    private final WeakReference<Object> handler;
    private final Thread owner;
    // Per recorded slot, held by reference and compared by identity in matches.
    private Object[] items;
    private int[] counts;
    private Object[] protos;
    private Object[] patches;
    private int n;
    // Set when recording could not capture a slot or ran off the owner thread; nothing is served then.
    private boolean invalid;

    private PackagerScanPrint(IItemHandler handler, int slots, PackagerScanPrint recycled) {
        // Held under the unwrapped identity, so a fresh InvWrapper over the same container on the
        // next read still passes sameHandler.
        this.handler = new WeakReference<>(identity(handler));
        this.owner = Thread.currentThread();
        // Donation takes the arrays and leaves the donor with null buffers, n = 0 and invalid set.
        // It can then neither match (items is null) nor record again.
        if (recycled != null && recycled.items != null && recycled.items.length >= slots) {
            this.items = recycled.items;
            this.counts = recycled.counts;
            this.protos = recycled.protos;
            this.patches = recycled.patches;
            recycled.items = recycled.protos = recycled.patches = null;
            recycled.counts = null;
            recycled.n = 0;
            recycled.invalid = true;
            return;
        }
        // Initial size is clamped to 8..65536. For example, 3 slots gives 8 and 100000 gives
        // 65536; larger scans rely on grow() during record.
        int cap = Math.max(8, Math.min(slots, 65536));
        this.items = new Object[cap];
        this.counts = new int[cap];
        this.protos = new Object[cap];
        this.patches = new Object[cap];
    }

    /**
     * The object a handler is identified by: an exact {@link InvWrapper} is unwrapped to its
     * container, so separate wrappers over one container count as the same handler. Subclasses and
     * other wrappers are left as they are.
     */
    static Object identity(IItemHandler inv) {
        // Exact class test, not instanceof, so subclasses of InvWrapper keep their own identity.
        return inv != null && inv.getClass() == InvWrapper.class ? ((InvWrapper) inv).getInv() : inv;
    }

    /** Whether this print was taken from the same handler identity. */
    public boolean sameHandler(IItemHandler inv) {
        Object id = identity(inv);
        // A null handler, or one whose referent has been collected, never matches.
        return id != null && handler.get() == id;
    }

    public int slots() {
        return n;
    }

    /** Whether every recorded slot was captured. */
    public boolean complete() {
        return !invalid;
    }

    /** Records the next slot of the scan, taken straight after {@code getStackInSlot}. */
    public void record(ItemStack stack) {
        if (invalid) {
            return;
        }
        // Only the thread that built the print may record into it.
        if (Thread.currentThread() != this.owner) {
            invalid = true;
            return;
        }
        int i = n;
        // n only advances after a slot is stored, so a failed slot leaves n short and the print
        // invalid.
        if (i == items.length) {
            grow();
        }
        try {
            if (stack == null || stack.isEmpty()) {
                // Cleared explicitly: reused buffers may still hold a stack from an earlier capture.
                items[i] = null;
                protos[i] = null;
                patches[i] = null;
                counts[i] = 0;
            } else {
                // Only a PatchedDataComponentMap exposes prototype and patch references to
                // compare, so any other map type cannot be fingerprinted.
                if (!(stack.getComponents() instanceof PatchedDataComponentMap m)) {
                    invalid = true;
                    return;
                }
                var a = accessor(m);
                if (a == null) {
                    invalid = true;
                    return;
                }
                items[i] = stack.getItem();
                counts[i] = stack.getCount();
                protos[i] = a.createTickController$prototype();
                // An empty patch is stored as null; matches then requires the stack to still have
                // an empty patch.
                if (m.isPatchEmpty()) {
                    patches[i] = null;
                } else {
                    // Later writes copy the patch instead of changing it in place, so the held
                    // reference changes whenever the stack's components do.
                    a.createTickController$setCopyOnWrite(true);
                    patches[i] = a.createTickController$patch();
                }
            }
            n = i + 1;
        } catch (LinkageError e) {
            invalid = true;
            fail(e);
        } catch (RuntimeException e) {
            invalid = true;
        }
    }

    /** Casts the map to the mixin accessor; a failed cast turns the feature off. */
    private static PatchedDataComponentMapAccessor accessor(PatchedDataComponentMap m) {
        try {
            // The cast goes through Object because the accessor interface is only added to the map
            // class at runtime.
            return (PatchedDataComponentMapAccessor) (Object) m;
        } catch (ClassCastException e) {
            fail(e);
            return null;
        }
    }

    private void grow() {
        // Doubling keeps growth amortised, for example 8 to 16 to 32 slots.
        int cap = items.length * 2;
        items = Arrays.copyOf(items, cap);
        counts = Arrays.copyOf(counts, cap);
        protos = Arrays.copyOf(protos, cap);
        patches = Arrays.copyOf(patches, cap);
    }

    /**
     * Whether the inventory still holds what was recorded: same slot count and, per slot, the same
     * item, count, prototype and patch by reference. Read errors count as a mismatch.
     */
    public boolean matches(IItemHandler inv) {
        Object[] items = this.items;
        // Null once this print has donated its buffers.
        if (items == null) {
            return false;
        }
        int n = this.n;
        int i = 0;
        try {
            // A changed slot count, for example a resized inventory, never matches.
            if (inv.getSlots() != n) {
                return false;
            }
            // i is declared outside the loop so the finally block adds the number of slots passed
            // before an early return or exception.
            for (; i < n; i++) {
                ItemStack s = inv.getStackInSlot(i);
                Object item = items[i];
                // A null recorded item stands for an empty slot.
                if (item == null) {
                    if (s != null && !s.isEmpty()) {
                        return false;
                    }
                } else {
                    // Item and count are cheap identity checks and run before any component
                    // access.
                    if (s == null || s.isEmpty() || s.getItem() != item || s.getCount() != counts[i]) {
                        return false;
                    }
                    if (!(s.getComponents() instanceof PatchedDataComponentMap m)) {
                        return false;
                    }
                    var a = accessor(m);
                    if (a == null || a.createTickController$prototype() != protos[i]) {
                        return false;
                    }
                    // No recorded patch: the stack must still have none. Otherwise the very same
                    // patch object must be there.
                    Object p = patches[i];
                    if (p == null ? !m.isPatchEmpty() : a.createTickController$patch() != p) {
                        return false;
                    }
                }
            }
            return true;
        } catch (LinkageError e) {
            fail(e);
            return false;
        } catch (RuntimeException e) {
            READ_ERRORS.inc();
            return false;
        } finally {
            SLOTS_CHECKED.add(i);
        }
    }

    /** Turns the feature off until restart and warns once. */
    private static void fail(Throwable t) {
        // The check and set are unsynchronised, so two threads failing together may each warn.
        if (!broken) {
            broken = true;
            CreateTickController.LOGGER.warn(
                    "[CTC] packagerScanCacheVanilla off until restart: {}", t.toString());
        }
    }
}
