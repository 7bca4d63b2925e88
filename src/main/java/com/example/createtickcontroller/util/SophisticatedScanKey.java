package com.example.createtickcontroller.util;

import com.example.createtickcontroller.CreateTickController;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.EmptyItemHandler;

/**
 * Per-inventory change key for packager scans of Sophisticated Storage
 * inventories, built from the {@link CtcVersioned} counters of the packager's
 * handler, the storage's inventory handler(s) and, for a controller, its
 * topology. Sophisticated internals are reached by reflection; when they
 * cannot be resolved, no key is ever built.
 */
public final class SophisticatedScanKey {
    /**
     * A controller with more member positions than this gets no key.
     */
    public static final int MAX_MEMBERS = 512;

    private static final String SB = "net.p3pp3rf1y.sophisticatedstorage.block.StorageBlockEntity";
    private static final String CB = "net.p3pp3rf1y.sophisticatedstorage.block.ControllerBlockEntity";
    private static final String SW = "net.p3pp3rf1y.sophisticatedstorage.block.StorageWrapper";
    private static final String CBB = "net.p3pp3rf1y.sophisticatedcore.controller.ControllerBlockEntityBase";
    private static final String IO = "net.p3pp3rf1y.sophisticatedcore.inventory.InventoryIOHandler";
    private static final String FI = "net.p3pp3rf1y.sophisticatedcore.inventory.FilteredItemHandler";
    private static final String IH = "net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler";
    private static final String IP = "net.p3pp3rf1y.sophisticatedcore.inventory.InventoryPartitioner";

    // 0 not yet resolved, >0 resolved, <0 unavailable
    private static volatile int state = 0;

    private static Class<?> cSB, cCB, cSW, cCBB, cIO, cFI, cIH;

    private static Field fSbFailed, fSbWrapper, fCbFailed, fSwIO, fIoFiltered,
            fFiInner, fCbbCached, fCbbPositions, fIpParent;

    /**
     * Controller members are kept as the controller's own WeakReference
     * objects, so a key never strongly holds a member part.
     */
    final Object owner;    // controller BE, or the standalone storage's inventory handler
    /**
     * A standalone key stores its handler both here and as owner; controller() tells the two kinds
     * apart by that.
     */
    final Object[] handlers; // the controller's member references, or the standalone handler itself
    /**
     * For a controller, the sum of all member handler versions; for a standalone key, that
     * handler's own version.
     */
    final long sum;
    final long topo;       // controller topology version; 0 for a standalone key
    final long pack;       // version of the handler the packager reads

    private SophisticatedScanKey(Object owner, Object[] handlers, long sum, long topo, long pack) {
        this.owner = owner;
        this.handlers = handlers;
        this.sum = sum;
        this.topo = topo;
        this.pack = pack;
    }

    /**
     * Two keys match only when every part is the same object or value. Any version, topology or
     * member-reference change gives a mismatch.
     */
    public boolean sameAs(SophisticatedScanKey o) {
        if (o == null || o.owner != owner || o.sum != sum || o.topo != topo
                || o.pack != pack || o.handlers.length != handlers.length) return false;
        for (int i = 0; i < handlers.length; i++) if (o.handlers[i] != handlers[i]) return false;
        return true;
    }

    /** True when this key came from a controller. */
    public boolean controller() {
        // A controller key's handlers are WeakReference objects, never the controller itself. So
        // this holds even for one member or zero members.
        return handlers.length != 1 || handlers[0] != owner;
    }

    private static Field field(Class<?> c, String n) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    /**
     * Runs once, with the loader of the first packager handler seen. Either outcome is final, and
     * a failure disables keys until restart.
     */
    private static boolean resolved(ClassLoader loader) {
        int s = state;
        if (s != 0) return s > 0;
        synchronized (SophisticatedScanKey.class) {
            if (state != 0) return state > 0;
            try {
                // Initialisation is false so no static initialiser runs while probing.
                cSB = Class.forName(SB, false, loader);
                cCB = Class.forName(CB, false, loader);
                cSW = Class.forName(SW, false, loader);
                cCBB = Class.forName(CBB, false, loader);
                cIO = Class.forName(IO, false, loader);
                cFI = Class.forName(FI, false, loader);
                cIH = Class.forName(IH, false, loader);
                Class<?> cIP = Class.forName(IP, false, loader);
                fSbFailed = field(cSB, "cachedFailedInsertItemHandler");
                fSbWrapper = field(cSB, "storageWrapper");
                fCbFailed = field(cCB, "cachedFailedInsertItemHandler");
                fSwIO = field(cSW, "inventoryIOHandler");
                fIoFiltered = field(cIO, "filteredItemHandler");
                fFiInner = field(cFI, "inventoryHandler");
                fCbbCached = field(cCBB, "cachedHandlers");
                fCbbPositions = field(cCBB, "storagePositions");
                fIpParent = field(cIP, "parent");
                // Both the inventory handler and the controller base must carry version counters,
                // or no key could ever reflect a change.
                if (!CtcVersioned.class.isAssignableFrom(cIH)
                        || !CtcVersioned.class.isAssignableFrom(cCBB)
                        || fCbbCached.getType() != WeakReference[].class
                        || !List.class.isAssignableFrom(fCbbPositions.getType())) {
                    throw new IllegalStateException("Sophisticated version counters or fields missing");
                }
                state = 1;
                CreateTickController.LOGGER.info(
                        "[CTC] packagerScanTickCache: per-inventory Sophisticated keys active");
            } catch (Throwable t) {
                state = -1;
                CreateTickController.LOGGER.warn(
                        "[CTC] packagerScanTickCache: per-inventory Sophisticated keys unavailable ({}); "
                                + "packagers keep the same-tick server-wide cache", t.toString());
            }
            return state > 0;
        }
    }

    /**
     * Resolves a handler to its counter source: a versioned InventoryHandler
     * itself, or the versioned InventoryHandler inside a FilteredItemHandler.
     * EmptyItemHandler passes through as is. Null when no versioned handler
     * is found.
     */
    private static Object unwrap(Object h) throws IllegalAccessException {
        if (h == null) return null;
        if (h == EmptyItemHandler.INSTANCE) return h; // immutable, carries no version
        // An InventoryHandler without a counter yields null, which aborts the key.
        if (cIH.isInstance(h)) return h instanceof CtcVersioned ? h : null;
        if (cFI.isInstance(h)) {
            Object inner = fFiInner.get(h);
            if (cIH.isInstance(inner) && inner instanceof CtcVersioned) return inner;
        }
        return null;
    }

    /**
     * The per-inventory key for the handler a packager reads right now, or null
     * when no key can be built (off the server thread, unknown target, or any
     * unversioned part).
     */
    public static SophisticatedScanKey of(PackagerBlockEntity packager, IItemHandler inv) {
        // The packager's own handler must be versioned; its version becomes the key's pack part.
        if (!(inv instanceof CtcVersioned packEpoch)) {
            return null;
        }
        // The reflective reads below touch live block-entity state and run only on the server
        // thread.
        if (!(packager.getLevel() instanceof ServerLevel sl) || !sl.getServer().isSameThread()) return null;
        if (!PackagerScanEpoch.sophisticatedStorageValidated()) return null;
        if (!resolved(inv.getClass().getClassLoader())) return null;
        try {
            long pack = packEpoch.createTickController$version();
            BlockPos pos = packager.targetInventory.getTarget().getOpposite().getPos();
            // getChunkNow never loads a chunk; an unloaded target gives no key. Example: x = -17
            // is chunk -2.
            LevelChunk chunk = sl.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) return null;
            BlockEntity be = chunk.getBlockEntities().get(pos);
            if (be == null || be.isRemoved()) return null;

            if (cSB.isInstance(be)) {
                // A key is built only for the exact handler the storage currently hands out.
                if (fSbFailed.get(be) != inv) return null; // the storage no longer hands out this handler
                Object wrapper = fSbWrapper.get(be);
                if (!cSW.isInstance(wrapper)) return null;
                Object io = fSwIO.get(wrapper);
                if (io == null) return null;
                Object h = unwrap(fIoFiltered.get(io));
                // EmptyItemHandler carries no version, so a standalone storage exposing it gets no
                // key.
                if (!(h instanceof CtcVersioned v) || h == EmptyItemHandler.INSTANCE) return null;
                return new SophisticatedScanKey(h, new Object[]{h}, v.createTickController$version(), 0, pack);
            }
            if (cCB.isInstance(be)) {
                if (fCbFailed.get(be) != inv) return null; // the controller no longer hands out this handler
                if (!(be instanceof CtcVersioned topoV)) return null;
                long topo = topoV.createTickController$version();
                List<?> positions = (List<?>) fCbbPositions.get(be);
                Object cached = fCbbCached.get(be);
                // Only the first positions.size() references are read. A shorter array gives no
                // key; a longer one has its tail ignored.
                if (positions == null || !(cached instanceof WeakReference<?>[] refs)
                        || positions.size() > MAX_MEMBERS || refs.length < positions.size()) return null;
                Object[] hs = new Object[positions.size()];
                long sum = 0;
                for (int i = 0; i < hs.length; i++) {
                    WeakReference<?> r = refs[i];
                    // One cleared or unversioned member aborts the whole key.
                    Object h = r == null ? null : unwrap(r.get());
                    if (h == null) return null;
                    hs[i] = r; // compared by identity: the controller keeps the same reference objects while its members are unchanged
                    // A non-versioned EmptyItemHandler member adds nothing to the sum but still
                    // keeps its slot.
                    if (h instanceof CtcVersioned v) sum += v.createTickController$version();
                }
                return new SophisticatedScanKey(be, hs, sum, topo, pack);
            }
            return null; // not a Sophisticated storage or controller
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Cached per class. It walks up superclasses to the first declared "parent" field, and null
     * means none exists.
     */
    private static final ClassValue<Field> PARENT = new ClassValue<Field>() {
        @Override
        protected Field computeValue(Class<?> type) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                try { return field(c, "parent"); } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // not declared here; try the superclass
                }
            }
            return null;
        }
    };

    /**
     * Follows the part's {@code parent} field and bumps that parent's version
     * counter. When the parent cannot be reached or carries no counter,
     * per-inventory keys are switched off until restart.
     */
    public static void bumpParent(Object part) {
        try {
            Field f = PARENT.get(part.getClass());
            if (f != null) {
                Object parent = f.get(part);
                // A part without a parent needs no bump and keeps keys enabled.
                if (parent == null) return; // no parent to bump
                if (parent instanceof CtcVersioned v) {
                    v.createTickController$bump();
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        // From here on resolved() returns false, so no further keys are built. The warning is
        // logged once.
        if (state != -1) {
            state = -1;
            CreateTickController.LOGGER.warn(
                    "[CTC] packagerScanTickCache: cannot reach the inventory of {}; per-inventory "
                            + "Sophisticated keys off until restart", part.getClass().getName());
        }
    }
}
