package com.example.createtickcontroller.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;

/**
 * Client-side performance fixes for the FTB Chunks large map.
 *
 * <p><b>Gracefully disabled.</b> FTB Chunks is resolved reflectively on first use
 * ({@link #resolve}). If any symbol is missing the whole feature turns itself off
 * (state = -1) and {@link #ready} returns false from then on, so every hook it
 * guards falls straight through to the original behaviour.
 *
 * <p>Threading:
 * <ul>
 *   <li>{@link #beginFrame} and {@link #tileHead} run on the render thread while
 *       the map is drawn, so the candidate buffers need no locking.</li>
 *   <li>The image cleaner runs from {@link #clientTick}; {@link #TRACKED} and
 *       {@link #DATA_LRU} are guarded by their own monitors.</li>
 * </ul>
 */
public final class FtbMapPerf {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String REGION = "dev.ftb.mods.ftbchunks.client.map.MapRegion";
    private static final String REGION_DATA = "dev.ftb.mods.ftbchunks.client.map.MapRegionData";
    private static final String DIMENSION = "dev.ftb.mods.ftbchunks.client.map.MapDimension";
    private static final String MANAGER = "dev.ftb.mods.ftbchunks.client.map.MapManager";
    private static final String TILE = "dev.ftb.mods.ftbchunks.client.gui.MapTileWidget";

    /** System properties through which the mixins report the hooks that failed to apply. */
    public static final String PROP_REGION = "createtickcontroller.ftbmap.region";
    public static final String PROP_REGION_DATA = "createtickcontroller.ftbmap.regionData";
    public static final String PROP_RENDER_TASK = "createtickcontroller.ftbmap.renderTask";
    public static final String PROP_TILE = "createtickcontroller.ftbmap.tile";

    /** Megabytes counted per tracked region image. */
    private static final int MB_PER_IMAGE = 2;
    /** Idle time before a region image may be freed (budgeted mode only). */
    private static final long IMAGE_MIN_IDLE_MS = 10_000L;
    /** Lower bound for the data LRU limit and for the image count target. */
    private static final int DATA_LRU_MIN = 32;
    /** How long draws of a not-yet-listed dimension are treated as inconclusive. */
    private static final long LISTING_DEADLINE_MS = 2_000L;
    /**
     * Minimum idle time before the image of a region whose data was evicted by
     * this class may be freed.
     */
    private static final long FTB_RELEASE_MS = 300_000L;

    // -- resolution ---------------------------------------------------------

    private static volatile int state; // 0 = undecided, 1 = ready, -1 = off
    static final int NOT_GHOST = 0, GHOST = 1, UNKNOWN = 2;
    private static MethodHandle regionDimension;      // MapRegion.dimension
    private static MethodHandle regionPos;            // MapRegion.pos
    private static MethodHandle xzX, xzZ, xzRegionString;
    private static MethodHandle dimManager;           // MapDimension.getManager()
    private static MethodHandle managerLock;          // MapManager.lock
    private static MethodHandle dimDirectory;         // MapDimension.directory (Path)
    private static MethodHandle dimLoadedView;        // MapDimension.loadedChunkView
    private static MethodHandle dataCtor;             // MapRegionData(MapRegion)
    private static MethodHandle dataRead;             // MapRegionData.read()
    private static MethodHandle regionGetDataBlocking;
    private static MethodHandle tileRegion;           // MapTileWidget.region
    public static VarHandle regionData;               // MapRegion.data

    // -- per-fix flags -------------------------------------------------------
    // Each flag is true only when every hook its fix needs was applied, so a
    // single failed injection drops only that one fix.
    private static boolean okFastImage, okRead, okBuffer, okTile;
    private static boolean okImages, okLru, okNeighbour;

    // -- per-frame state (render thread only) ----------------------------------

    /** Incremented every {@link #beginFrame()}; stamped onto tiles when they are drawn. */
    private static volatile long frame;
    /** Player's region coordinates, refreshed every client tick. */
    private static volatile int playerRegionX, playerRegionZ;
    private static int tickCounter;
    /** Not-yet-drawn tiles of the current frame and their screen-distance². */
    private static final ArrayList<FtbMapRegionDuck> CANDIDATES = new ArrayList<>();
    /**
     * Parallel to CANDIDATES by index. It grows in tileHead and is never shrunk.
     */
    private static double[] candidateDist = new double[64];
    /** Tiles that won this frame's init budget. */
    private static final Set<FtbMapRegionDuck> ALLOWED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static int initsThisFrame;
    /** The tile currently being drawn, for the filter hooks. */
    private static FtbMapRegionDuck currentTile;

    // -- per-dimension knowledge, shared by both fixes -------------------------

    private static final Map<Object, DimInfo> DIMS = new ConcurrentHashMap<>();

    // -- image cleaner -------------------------------------------------------------

    /** Cache of the shared empty MapRegionData used for ghost regions. */
    private static volatile Object emptyData;
    /**
     * LRU of regions that currently hold their parsed MapRegionData, most recent
     * last. Filled from {@link #touchData}; trimmed past the configured limit.
     */
    private static final LinkedHashMap<Object, Boolean> DATA_LRU =
            new LinkedHashMap<>(256, 0.75f, true);
    /** Regions whose image is tracked by the cleaner ({@link #trackImage}). */
    private static final Set<FtbMapRegionDuck> TRACKED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Nesting depth that enables {@link #keepImagesNow()}. */
    public static int keepImagesDepth;

    // -- stats -------------------------------------------------------------------

    public static volatile long ghostTilesSkipped;
    public static volatile long initsDeferred;
    public static volatile long neighbourLoadsSkipped;
    public static volatile long imagesKept;
    public static volatile long imagesEvicted;
    public static volatile long dataEvicted;
    public static volatile long filterCallsSkipped;

    private FtbMapPerf() {}

    /** True once FTB Chunks has been resolved; resolves on first call. */
    public static boolean ready(Object ftbObject) {
        // The volatile field is read once so the check and the result use the same value.
        int s = state;
        if (s != 0) return s == 1;
        return resolve(ftbObject);
    }

    /** Fast path for hot mixins once {@link #ready} has been called. */
    public static boolean ready() {
        return state == 1;
    }

    /** Read-path latch; set from the configured mode on resolve and reset. */
    private static volatile boolean readLatched = true;

    /**
     * Subsystem gates: an active feature requires both its switch and the hook
     * validation of the fix it depends on, so a missing hook always falls
     * through to the original behaviour.
     */
    public static boolean readAllowed() {
        return state == 1 && okRead && readLatched;
    }
    public static boolean fastImageAllowed() {
        return state == 1 && okFastImage && FtbMapPerfSwitches.lockFreeTiles;
    }
    public static boolean bufferAllowed(Object ftbObject) {
        // The switch is tested first, so ready() and its resolve are only reached when buffering
        // is on.
        return FtbMapPerfSwitches.bufferedRegionRender && ready(ftbObject) && okBuffer;
    }

    /**
     * Whether region images should be kept right now: {@link #keepImagesDepth}
     * is positive, the image budget is positive and the image hooks applied.
     */
    public static boolean keepImagesNow() {
        return keepImagesDepth > 0 && FtbMapPerfSwitches.imageBudgetMb > 0 && state == 1 && okImages;
    }

    /**
     * Synchronized and re-checked, so concurrent first callers resolve once. Every later call sees
     * state as 1 or -1 for good.
     */
    private static synchronized boolean resolve(Object ftbObject) {
        if (state != 0) return state == 1;
        try {
            ClassLoader cl = ftbObject.getClass().getClassLoader();
            MethodHandles.Lookup lookup = MethodHandles.lookup();

            Class<?> region = Class.forName(REGION, false, cl);
            Class<?> data = Class.forName(REGION_DATA, false, cl);
            Class<?> dim = Class.forName(DIMENSION, false, cl);
            Class<?> manager = Class.forName(MANAGER, false, cl);
            Class<?> tile = Class.forName(TILE, false, cl);
            // Loaded only to confirm the class exists. Its absence disables everything.
            Class.forName("dev.ftb.mods.ftbchunks.client.map.RenderMapImageTask", false, cl);

            // The read latch starts from the configured mode.
            readLatched = FtbMapPerfSwitches.readOutsideLock;

            Field posField = region.getDeclaredField("pos");
            Class<?> xz = posField.getType();
            regionDimension = getter(lookup, region.getDeclaredField("dimension"));
            regionPos = getter(lookup, posField);
            xzX = method(lookup, xz.getMethod("x"), int.class);
            xzZ = method(lookup, xz.getMethod("z"), int.class);
            xzRegionString = method(lookup, xz.getMethod("toRegionString"), String.class);

            dimManager = method(lookup, dim.getMethod("getManager"), Object.class);
            managerLock = getter(lookup, manager.getDeclaredField("lock"));
            dimDirectory = getter(lookup, dim.getDeclaredField("directory"));
            Field view = dim.getDeclaredField("loadedChunkView");
            // The loaded view is checked up front, so a layout change turns the feature off
            // instead of failing during a draw.
            if (!Long2IntMap.class.isAssignableFrom(view.getType())) {
                throw new IllegalStateException("MapDimension.loadedChunkView is " + view.getType());
            }
            dimLoadedView = getter(lookup, view);

            dataCtor = lookup.unreflectConstructor(data.getConstructor(region))
                    .asType(MethodType.methodType(Object.class, Object.class));
            dataRead = method(lookup, data.getMethod("read"), void.class);
            tileRegion = getter(lookup, tile.getDeclaredField("region"));
            Field dataField = region.getDeclaredField("data");
            // The VarHandle below is typed by this field, so a different field type disables the
            // feature.
            if (dataField.getType() != data) {
                throw new IllegalStateException("MapRegion.data is " + dataField.getType());
            }
            // The VarHandle needs a lookup with private access into MapRegion,
            // which requires our module to read FTB Chunks' module.
            java.lang.Module self = FtbMapPerf.class.getModule();
            java.lang.Module ftbModule = region.getModule();
            // privateLookupIn requires the lookup's module to read FTB Chunks' module.
            if (!self.canRead(ftbModule)) self.addReads(ftbModule);
            regionData = java.lang.invoke.MethodHandles
                    .privateLookupIn(region, lookup)
                    .unreflectVarHandle(dataField);

            // Each property lists the hooks its mixin failed to apply; a null
            // property means that mixin did not load at all.
            String r = System.getProperty(PROP_REGION);
            String rd = System.getProperty(PROP_REGION_DATA);
            String rt = System.getProperty(PROP_RENDER_TASK);
            String tw = System.getProperty(PROP_TILE);
            okFastImage = hooks(r, "fastImage", "imageReturn");
            okRead = hooks(r, "dataOutsideLock")
                    && hooks(rd, "getMapChunkLocked", "chunkGetOrPut");
            okBuffer = hooks(rt, "bufferPixel", "flushThenAfter");
            okTile = hooks(tw, "tileHead");
            okImages = hooks(r, "keepImage", "imageReturn");
            // The data LRU depends on the read hooks, so it is off whenever okRead is.
            okLru = okRead && hooks(r, "markDirty", "dataTouch");
            okNeighbour = hooks(rt, "westData", "northData");
            state = 1;
            LOGGER.info("[CTC] FTB Chunks large map fixes ready (hooks: region '{}', regionData '{}', renderTask '{}', tile '{}'; empty = all present)",
                    r, rd, rt, tw);
            return true;
        } catch (Throwable t) {
            state = -1;
            LOGGER.warn("[CTC] FTB Chunks large map fixes disabled: unexpected FTB Chunks structure", t);
            return false;
        }
    }

    /** True when {@code missing} (the mixin's list of failed hooks) names none of {@code handlers}. */
    private static boolean hooks(String missing, String... handlers) {
        // A null property means the mixin did not load, so every fix that depends on it is off.
        if (missing == null) return false; // mixin did not load
        for (String h : handlers) {
            if (missing.contains(h)) return false;
        }
        return true;
    }

    private static MethodHandle getter(MethodHandles.Lookup lookup, Field f) throws IllegalAccessException {
        f.setAccessible(true);
        // The handle is adapted to (Object) returning Object or the primitive type, which is the
        // shape invokeExact call sites use.
        return lookup.unreflectGetter(f).asType(MethodType.methodType(
                f.getType().isPrimitive() ? f.getType() : Object.class, Object.class));
    }

    private static MethodHandle method(MethodHandles.Lookup lookup, Method m, Class<?> ret) throws IllegalAccessException {
        m.setAccessible(true);
        // Adapted to (Object)ret so callers can use invokeExact.
        return lookup.unreflect(m).asType(MethodType.methodType(ret, Object.class));
    }

    // -- resolved accessors ----------------------------------------------------

    public static Object dimensionOf(Object region) { try { return regionDimension.invokeExact(region); } catch (Throwable t) { throw rethrow(t); } }

    public static int[] posOf(Object region) {
        try {
            Object pos = regionPos.invokeExact(region);
            // The casts must match the handle's exact int return, or invokeExact throws.
            return new int[] {(int) xzX.invokeExact(pos), (int) xzZ.invokeExact(pos)};
        } catch (Throwable t) { throw rethrow(t); }
    }

    public static String zipNameOf(Object region) {
        try {
            Object pos = regionPos.invokeExact(region);
            // The zip name is compared case-insensitively against the listing through zipAbsent.
            return (String) xzRegionString.invokeExact(pos) + ".zip";
        } catch (Throwable t) { throw rethrow(t); }
    }

    /** The lock object of the dimension's MapManager, used as a monitor for region access. */
    public static Object globalLockOf(Object dimension) {
        try {
            // The outer cast pins the call-site type to Object, as invokeExact requires.
            return (Object) managerLock.invokeExact(dimManager.invokeExact(dimension));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static Object newRegionData(Object region) { try { return dataCtor.invokeExact(region); } catch (Throwable t) { throw rethrow(t); } }

    /** Parses the region zip right here on the calling thread. */
    public static void readRegionData(Object data) throws IOException {
        // IOException and unchecked throwables pass through unchanged. Any other checked throwable
        // is wrapped.
        try { dataRead.invokeExact(data); } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static Object getDataBlocking(Object region) {
        MethodHandle mh = regionGetDataBlocking;
        try {
            if (mh == null) {
                Method m = region.getClass().getMethod("getDataBlocking");
                // Built on first call from the argument's runtime class and cached in a plain
                // static field. Concurrent first calls may each build a handle.
                regionGetDataBlocking = mh = MethodHandles.lookup().unreflect(m)
                        .asType(MethodType.methodType(Object.class, Object.class));
            }
            return mh.invokeExact(region);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * This returns rather than throws so callers can write "throw rethrow(t)". Errors are thrown
     * directly.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException re) return re;
        if (t instanceof Error err) throw err;
        return new RuntimeException(t);
    }

    // -- status ------------------------------------------------------------------

    public static String describe() {
        int tracked;
        synchronized (TRACKED) { tracked = TRACKED.size(); }
        int lru;
        synchronized (DATA_LRU) { lru = DATA_LRU.size(); }
        String st = state == 1 ? "ready" : state == 0 ? "not used yet (open the map)" : "OFF (FTB structure)";
        return "FTB map: " + st
                + " | hooks fast=" + okFastImage + " read=" + okRead + " buffer=" + okBuffer
                + " tile=" + okTile + " images=" + okImages + " neighbours=" + okNeighbour
                + " | switches lock=" + FtbMapPerfSwitches.lockFreeTiles
                + " read=" + FtbMapPerfSwitches.readOutsideLock
                + " buf=" + FtbMapPerfSwitches.bufferedRegionRender
                + " empty=" + FtbMapPerfSwitches.skipEmptyRegions
                + " inits=" + FtbMapPerfSwitches.tileInitsPerFrame
                + " decode=" + FtbMapPerfSwitches.fastRegionDecode
                + " prio=" + FtbMapPerfSwitches.renderPriority
                + " imgMB=" + FtbMapPerfSwitches.imageBudgetMb
                + " dataLru=" + FtbMapPerfSwitches.dataLruRegions
                + " | empty tiles skipped " + ghostTilesSkipped
                + ", inits deferred " + initsDeferred
                + ", neighbour loads skipped " + neighbourLoadsSkipped
                + ", images kept " + imagesKept + " / freed " + imagesEvicted + " (held " + tracked + ")"
                + ", data evicted " + dataEvicted + " (lru " + lru + ")"
                + ", filter calls skipped " + filterCallsSkipped
                + ", renders waiting " + FtbMapRenderQueue.pending();
    }

    // ------------------------------------------------------------------------
    // Tile-init budget / empty-region skipping
    // ------------------------------------------------------------------------

    /** Called at the top of the large map GUI's render pass. */
    public static void beginFrame() {
        // The frame counter advances even when the feature is off, so draw stamps stay monotonic.
        frame++;
        if (state != 1) return;
        ALLOWED.clear();
        initsThisFrame = 0;
        int n = CANDIDATES.size();
        int k = FtbMapPerfSwitches.tileInitsPerFrame;
        if (n > 0 && k > 0) {
            // k passes of argmin instead of a sort. Picked candidates are reset
            // to MAX_VALUE so later passes pick the next-nearest tiles.
            for (int pass = 0; pass < k && pass < n; pass++) {
                int best = -1;
                double bestDist = Double.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    if (candidateDist[i] < bestDist) {
                        bestDist = candidateDist[i];
                        best = i;
                    }
                }
                if (best < 0) break; // everything left was already picked
                ALLOWED.add(CANDIDATES.get(best));
                candidateDist[best] = Double.MAX_VALUE;
            }
        }
        // Candidates are rebuilt from scratch each frame by tileHead. Deferred tiles add
        // themselves again when they are next drawn. candidateDist is overwritten by index, not
        // cleared.
        CANDIDATES.clear();
        currentTile = null;
    }

    public static long frame() { return frame; }
    public static int playerRegionX() { return playerRegionX; }
    public static int playerRegionZ() { return playerRegionZ; }

    /** Refreshes the player's region every tick and runs the image cleaner every 20 ticks. */
    public static void clientTick() {
        if (state != 1) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // Chunk to region: 32 chunks per region, with negative coordinates rounded down by the
            // arithmetic shift.
            playerRegionX = player.chunkPosition().x >> 5;
            playerRegionZ = player.chunkPosition().z >> 5;
        }
        // The cleaner runs every 20 ticks. The counter only advances while the feature is ready.
        if (++tickCounter >= 20) {
            tickCounter = 0;
            imageTick();
        }
    }

    /**
     * Flushes pending renders and drops the data LRU, image tracking,
     * per-dimension knowledge and per-frame state.
     */
    public static void reset() {
        // Pending renders are flushed before the state they may rely on is dropped.
        FtbMapRenderQueue.flushAll();
        synchronized (DATA_LRU) { DATA_LRU.clear(); }
        synchronized (TRACKED) {
            // Flags are cleared together with the set so that a later trackImage adds the region
            // again.
            for (FtbMapRegionDuck d : TRACKED) d.createTickController$setImageTracked(false);
            TRACKED.clear();
        }
        DIMS.clear();
        readLatched = FtbMapPerfSwitches.readOutsideLock; // start again from the configured mode
        emptyData = null;
        CANDIDATES.clear();
        ALLOWED.clear();
        currentTile = null;
    }

    /**
     * Runs at the head of {@code MapTileWidget.renderWidget}. Returns true when
     * the tile must be skipped (ghost, undecided, or over this frame's budget);
     * otherwise arms the filter hooks for this tile's draw.
     */
    public static boolean tileHead(Object widget, int x, int y, int w, int h) {
        // The tile is cleared first so that the filter hooks never act for a tile that returns
        // early or is skipped.
        currentTile = null;
        if (!ready(widget) || !okTile) return false;
        Object region;
        try {
            region = tileRegion.invokeExact(widget);
        } catch (Throwable t) {
            return false;
        }
        if (!(region instanceof FtbMapRegionDuck d)) return false;

        Minecraft mc = Minecraft.getInstance();
        // Squared distance from the screen centre in GUI-scaled units. No square root is taken
        // because only the ordering matters.
        double cx = x + w * 0.5 - mc.getWindow().getGuiScaledWidth() * 0.5;
        double cy = y + h * 0.5 - mc.getWindow().getGuiScaledHeight() * 0.5;
        double dist = cx * cx + cy * cy;
        // Stamped before the skip decision, so skipped tiles count as drawn too.
        d.createTickController$stampDraw(frame, dist);

        // A tile is fresh only when it has neither a texture nor an image, and only fresh tiles
        // are subject to ghost skipping and the init budget.
        boolean fresh = d.createTickController$textureMissing() && !d.createTickController$imagePresent();
        if (fresh && FtbMapPerfSwitches.skipEmptyRegions) {
            int g = ghostState(d);
            if (g == GHOST) {
                // Nothing to draw for this region.
                ghostTilesSkipped++;
                return true;
            }
            if (g == UNKNOWN) {
                // The zip listing is still running: defer like a budget-exceeded init.
                initsDeferred++;
                return true;
            }
        }

        int k = FtbMapPerfSwitches.tileInitsPerFrame;
        if (fresh && k > 0) {
            // A tile may start its init only if last frame's selection picked it and this frame's
            // count is below k. On the first frame ALLOWED is empty, so every fresh tile waits one
            // frame. With k = 4 and 10 fresh tiles, all 10 are queued and the 4 nearest are drawn
            // on the next frame.
            if (!ALLOWED.remove(d) || initsThisFrame >= k) {
                int n = CANDIDATES.size();
                // candidateDist is indexed in step with CANDIDATES and doubles when full, so index
                // n always has room.
                if (n == candidateDist.length) candidateDist = java.util.Arrays.copyOf(candidateDist, n * 2);
                candidateDist[n] = dist;
                CANDIDATES.add(d);
                initsDeferred++;
                return true; // revisited next frame, nearest tiles first
            }
            initsThisFrame++;
        }
        currentTile = d; // arm the filter hooks for this tile's draw
        return false;
    }

    /**
     * Returns true when a texture filter call can be skipped because the current
     * tile's texture already has that value recorded by {@link #filterWasSet}.
     */
    public static boolean filterAlreadySet(int pname, int value) {
        FtbMapRegionDuck d = currentTile;
        if (d == null || !FtbMapPerfSwitches.tileFilterDedupe) return false;
        // The recorded value is looked up per texture id, so a newly created texture does not
        // inherit another texture's filters.
        if (d.createTickController$filterKnown(d.createTickController$textureId(), pname, value)) {
            filterCallsSkipped++;
            return true;
        }
        return false;
    }

    public static void filterWasSet(int pname, int value) {
        FtbMapRegionDuck d = currentTile;
        // Values are recorded even with dedupe switched off, so switching it on later starts from
        // known values.
        if (d != null) d.createTickController$filterSet(d.createTickController$textureId(), pname, value);
    }

    /**
     * Classifies a region for drawing: {@link #GHOST} when it has no chunks, is
     * not in the dimension's loaded-chunk view and either holds parsed data or
     * has no zip on disk; {@link #UNKNOWN} while the zip listing is still
     * running within {@link #LISTING_DEADLINE_MS}; {@link #NOT_GHOST} otherwise.
     */
    static int ghostState(FtbMapRegionDuck d) {
        // Pairs with writes made to the region on other threads.
        VarHandle.acquireFence();

        if (!d.createTickController$chunksEmpty()) return NOT_GHOST; // the common case
        Object dim = d.createTickController$dimension();
        DimInfo info = dimInfo(dim);
        // info is null only for a null dimension. In that case the region is treated as not a
        // ghost.
        if (info != null && !info.loadedViewHas(dim, d.createTickController$regionX(), d.createTickController$regionZ())) {
            // The parsed data exists and holds no chunks, so no zip lookup is needed.
            if (d.createTickController$dataLoaded()) return GHOST; // parsed data holds no chunks
            if (info.listing == 0) {
                // The deadline runs from the DimInfo's creation. For up to 2 s the tile is
                // deferred, and after that it is drawn normally even if the listing is still
                // running.
                if (System.currentTimeMillis() - info.listingStart < LISTING_DEADLINE_MS) {
                    return UNKNOWN; // wait the listing out
                }
                return NOT_GHOST;
            }
            // Once listing is not 0 (done or failed), absence is decided by zipAbsent. A failed
            // listing leaves zips null, so such regions are never ghosts.
            return info.zipAbsent(d.createTickController$zipName()) ? GHOST : NOT_GHOST;
        }
        return NOT_GHOST;
    }

    /**
     * Redirect target for the {@code getDataBlocking()} calls in the render task:
     * a region without chunks and without a zip in the finished listing gets the
     * shared empty data object instead of a blocking load.
     */
    public static Object neighbourData(Object region) {
        if (!FtbMapPerfSwitches.skipEmptyRegions || !(region instanceof FtbMapRegionDuck d)
                || !ready(region) || !okNeighbour) return getDataBlocking(region);
        if (!d.createTickController$dataLoaded()) {
            boolean empty;
            // chunksEmpty is read under the global lock. dataLoaded is checked again after the
            // lock, because a load may have finished in between.
            synchronized (d.createTickController$globalLock()) {
                 empty = d.createTickController$chunksEmpty();
            }
            if (empty) {
                if (!d.createTickController$dataLoaded()) {
                    DimInfo info = dimInfo(d.createTickController$dimension());
                    // While the listing is running, zipAbsent is false, so the call falls back to
                    // the blocking load rather than guessing.
                    if (info != null && info.zipAbsent(d.createTickController$zipName())) {
                        neighbourLoadsSkipped++;
                        return emptyData(region);
                    }
                }
            }
        }
        return getDataBlocking(region);
    }

    private static Object emptyData(Object region) {
        Object e = emptyData; // double-checked lazy creation
        if (e == null) {
            synchronized (FtbMapPerf.class) {
                e = emptyData;
                // The shared instance is built from whichever region first asks. It then serves
                // every ghost region of every dimension until reset clears it.
                if (e == null) emptyData = e = newRegionData(region);
            }
        }
        return e;
    }

    // ------------------------------------------------------------------------
    // Per-dimension zip-name listing (shared by both fixes)
    // ------------------------------------------------------------------------

    /** Starts the dimension's zip listing early, before the first lookup needs it. */
    public static void prefetch(FtbMapRegionDuck d) {
        if (state == 1 && FtbMapPerfSwitches.skipEmptyRegions) dimInfo(d.createTickController$dimension());
    }

    private static DimInfo dimInfo(Object dim) {
        if (dim == null) return null;
        DimInfo info = DIMS.get(dim);
        if (info == null) {
            DimInfo created = new DimInfo();
            // putIfAbsent ensures that only the thread whose DimInfo won starts the listing, so
            // each dimension is listed once per reset.
            info = DIMS.putIfAbsent(dim, created);
            if (info == null) { info = created; info.startListing(dim); }
        }
        return info;
    }

    /**
     * Per-dimension cached knowledge shared by both fixes.
     * <ul>
     * <li>The zip listing: lower-cased names of the zips in the dimension's
     * directory, complete once {@code listing == 1}.</li>
     * <li>The loaded-chunk view, packed per region. {@code viewAll} means
     * absence cannot be proven for any region.</li>
     * </ul>
     */
    private static final class DimInfo {
        volatile Set<String> zips;
        volatile int listing;                                  // 0 running, 1 done, -1 unknown
        final long listingStart = System.currentTimeMillis();

        Object viewRef;                                        // last seen FTB map
        boolean viewAll;
        final LongOpenHashSet viewRegions = new LongOpenHashSet();

        void startListing(Object dim) {
            final Path dir;
            try {
                // The double cast keeps the invokeExact call-site type at Object before narrowing
                // to Path.
                dir = (Path) (Object) dimDirectory.invokeExact(dim);
            } catch (Throwable t) {
                listing = -1;
                return;
            }
            Runnable list = () -> {
                Set<String> names = new HashSet<>();
                try (Stream<Path> s = Files.list(dir)) {
                    s.forEach(p -> {
                        String n = p.getFileName().toString();
                        // Names are lower-cased with Locale.ROOT. zipAbsent lower-cases the query
                        // the same way, so the comparison ignores case on every default locale.
                        String l = n.toLowerCase(Locale.ROOT);
                        if (l.endsWith(".zip")) names.add(l);
                    });
                } catch (NoSuchFileException e) {
                    // the folder does not exist yet => empty listing
                } catch (Throwable failure) {
                    LOGGER.debug("[CTC] FTB map listing of {} failed", dir, failure);
                    listing = -1;
                    return;
                }
                // zips is written before listing. Because both fields are volatile, a reader that
                // sees listing == 1 also sees the finished set.
                zips = names;
                listing = 1;
            };
            try {
                // The listing runs asynchronously on the shared IO pool. If the task is rejected,
                // the dimension is marked unknown and never yields a ghost.
                Util.ioPool().execute(list);
            } catch (Throwable t) {
                listing = -1;
            }
        }

        boolean zipAbsent(String name) {
            Set<String> z = zips;
            // This returns false whenever the listing is not finished or the name is null, so
            // absence is only ever claimed from a completed listing.
            return z != null && name != null && !z.contains(name.toLowerCase(Locale.ROOT));
        }

        /**
         * Is this region part of the dimension's loaded-chunk map? Rebuilds the
         * region set only when FTB Chunks swapped in a different map object.
         */
        boolean loadedViewHas(Object dim, int rx, int rz) {
            Object ref;
            try {
                ref = dimLoadedView.invokeExact(dim);
            } catch (Throwable t) {
                return true; // cannot prove absence
            }
            // The region set is compared by identity and rebuilt only when the dimension hands out
            // a different map object.
            if (ref != viewRef) {
                viewRef = ref;
                viewRegions.clear();
                viewAll = false;
                if (ref instanceof Long2IntMap map) {
                    // A non-zero default would make every unset chunk look loaded, so no region
                    // can be proven absent.
                    if (map.defaultReturnValue() != 0) {
                        viewAll = true; // unset chunks hold something => no proof of absence anywhere
                    } else {
                        for (Object o : map.long2IntEntrySet()) {
                            var e = (Long2IntMap.Entry) o;
                            // Zero entries equal the default and do not mark a region as loaded.
                            if (e.getIntValue() == 0) continue;
                            long key = e.getLongKey();
                            // A chunk key holds x in the low 32 bits and z in the high 32 bits. An
                            // arithmetic shift by 5 gives the region (32 chunks per side) and
                            // rounds negatives down, so chunk 70 is region 2 and chunk -1 is
                            // region -1.
                            int cx = (int) key, cz = (int) (key >>> 32);
                            viewRegions.add(pack(cx >> 5, cz >> 5));
                        }
                    }
                } else {
                    viewAll = true; // unknown layout => no proof of absence
                }
            }
            return viewAll || viewRegions.contains(pack(rx, rz));
        }

        private static long pack(int x, int z) {
            // Both halves are masked to 32 bits so that a negative x is not sign-extended over z.
            // Without the mask, x = -1, z = 0 would give all ones instead of 0x00000000FFFFFFFF.
            return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
        }
    }

    // ------------------------------------------------------------------------
    // Render buffers
    // ------------------------------------------------------------------------

    /** One thread's buffered-render state; obtained per task. */
    public static final class RenderBuffer {
        /**
         * 512 × 512 = 262144 ints, one per pixel of a region image.
         */
        public final int[] pixels = new int[512 * 512];
        /** 4096 longs = 262144 bits = one bit per pixel of the region. */
        public final long[] written = new long[4096];
        /** Reentrancy guard: a nested task on the same thread gets no buffer. */
        public boolean busy;
    }

    private static final ThreadLocal<RenderBuffer> RENDER_BUFFERS = ThreadLocal.withInitial(RenderBuffer::new);

    /** Null while an outer task on this thread already owns the buffer. */
    public static RenderBuffer acquireRenderBuffer() {
        RenderBuffer b = RENDER_BUFFERS.get();
        // A nested task on the same thread gets null and must render without buffering, because
        // the outer task's pixels are still pending.
        if (b.busy) return null;
        b.busy = true;
        return b;
    }

    public static void releaseRenderBuffer(RenderBuffer b) {
        // Only the written bits are reset. Stale pixels are never read, because flush reads only
        // the indices whose bits are set.
        Arrays.fill(b.written, 0L);
        b.busy = false;
    }

    /** Writes the buffered pixels into the region's image under the region's global lock. */
    public static void flushRenderBuffer(RenderBuffer b, FtbMapRegionDuck region) {
        long[] written = b.written;
        int[] pixels = b.pixels;
        // The whole flush holds the region's global lock, so other lock holders never see a
        // half-written image.
        synchronized (region.createTickController$globalLock()) {
            NativeImage img = region.createTickController$image();
            for (int w = 0; w < written.length; w++) {
                long bits = written[w];
                while (bits != 0) {
                    // Each set bit maps back to one pixel: the index is word × 64 plus the bit
                    // position, the x is the low 9 bits and the y is the rest. For example, word 8
                    // with bit 3 set gives i = 515, which is x = 3, y = 1.
                    int i = (w << 6) | Long.numberOfTrailingZeros(bits);
                    img.setPixelRGBA(i & 511, i >>> 9, pixels[i]);
                    // Clearing the lowest set bit makes the loop visit only the written pixels,
                    // one pass per set bit, instead of all 64 positions.
                    bits &= bits - 1;
                }
                // The word is zeroed as it is drained, so after a flush the buffer can take the
                // next batch with no stale pixels replayed.
                written[w] = 0L;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Parsed region data LRU
    // ------------------------------------------------------------------------

    /** Marks a region's data as recently used. */
    public static void touchData(Object region) {
        if (FtbMapPerfSwitches.dataLruRegions <= 0) return;
        // The map is in access order (third constructor argument), so put moves an existing region
        // to the most recent end.
        synchronized (DATA_LRU) { DATA_LRU.put(region, Boolean.TRUE); }
    }

    /**
     * Runs after a render task: evicts the least recently used parsed region
     * data past the configured limit. With the limit off, the LRU is cleared.
     */
    public static void afterRenderTask() {
        int limit = FtbMapPerfSwitches.dataLruRegions;
        // While the LRU is enabled but blocked by hooks or the read latch, its entries are kept.
        // Only turning the limit off clears them.
        if (limit <= 0 || state != 1 || !okLru || !readAllowed()) {
            if (limit <= 0) synchronized (DATA_LRU) { if (!DATA_LRU.isEmpty()) DATA_LRU.clear(); }
            return;
        }
        // Configured limits below the floor are raised. A setting of 10 keeps 32 regions.
        limit = Math.max(limit, DATA_LRU_MIN);
        List<FtbMapRegionDuck> victims = new ArrayList<>();
        int px = playerRegionX, pz = playerRegionZ;
        synchronized (DATA_LRU) {
            // For example, 40 entries against a limit of 32 give an excess of 8, so at most 8
            // victims are taken from the least recently used end.
            int excess = DATA_LRU.size() - limit;
            if (excess <= 0) return;
            Iterator<Object> it = DATA_LRU.keySet().iterator();
            while (it.hasNext() && victims.size() < excess) {
                Object o = it.next();
                if (!(o instanceof FtbMapRegionDuck d) || !d.createTickController$dataLoaded()) {
                    // A stale entry is dropped here and also lowers the excess, because removing
                    // it already shrinks the map toward the limit.
                    it.remove(); // data already gone
                    excess--;
                    continue;
                }
                // Spared: regions within 2 of the player's region, regions
                // that were ever dirty, and regions being rendered.
                if (Math.abs(d.createTickController$regionX() - px) <= 2
                        && Math.abs(d.createTickController$regionZ() - pz) <= 2
                        || d.createTickController$everDirty()
                        || d.createTickController$rendering()) continue;
                victims.add(d);
            }
        }
        // Eviction runs outside the DATA_LRU monitor. A region whose evictData refuses stays in
        // the LRU and is offered again after a later task.
        for (FtbMapRegionDuck d : victims) {
            if (d.createTickController$evictData()) {
                dataEvicted++;
                synchronized (DATA_LRU) { DATA_LRU.remove(d); }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Image registry + cleaner
    // ------------------------------------------------------------------------

    /** Starts tracking a region's image for the cleaner. */
    public static void trackImage(FtbMapRegionDuck d) {
        if (state != 1) return;
        synchronized (TRACKED) {
            // The per-region flag mirrors membership in TRACKED and is changed only under its
            // monitor, so a region is never added twice.
            if (!d.createTickController$imageTracked()) {
                d.createTickController$setImageTracked(true);
                TRACKED.add(d);
            }
        }
    }

    /** Stops tracking a region's image. */
    public static void untrackImage(FtbMapRegionDuck d) {
        synchronized (TRACKED) {
            if (d.createTickController$imageTracked()) {
                d.createTickController$setImageTracked(false);
                TRACKED.remove(d);
            }
        }
    }

    /** Counts an image that was kept instead of freed. */
    public static void noteImageKept() {
        imagesKept++;
    }

    private static void imageTick() {
        if (!okImages) return;
        int budget = FtbMapPerfSwitches.imageBudgetMb;
        List<FtbMapRegionDuck> all;
        synchronized (TRACKED) {
            // For example, with a 256 MB budget and 2 MB per image, up to 128 tracked images skip
            // the tick entirely. With budget ≤ 0 the cleaner always proceeds.
            if (budget > 0 && TRACKED.size() * (long) MB_PER_IMAGE <= budget) return;
            all = new ArrayList<>(TRACKED);
        }
        long now = System.currentTimeMillis();
        List<FtbMapRegionDuck> candidates = new ArrayList<>();
        for (FtbMapRegionDuck d : all) {
            if (!d.createTickController$imagePresent()) {
                // untrackImage takes the TRACKED monitor itself, which is why it is called here,
                // outside the snapshot lock.
                untrackImage(d); // freed by another path
                continue;
            }
            // Regions holding data or being rendered keep their image; a region
            // whose data this class evicted keeps it for FTB_RELEASE_MS.
            if (d.createTickController$dataLoaded() || d.createTickController$rendering()
                    || (d.createTickController$dataEvictedByCtc()
                    && now - d.createTickController$lastUse() < FTB_RELEASE_MS)) continue;
            // Without a budget, the idle time is not checked and every eligible image is freed at
            // once.
            if ((budget <= 0 || now - d.createTickController$lastUse() >= IMAGE_MIN_IDLE_MS)) {
                candidates.add(d);
            }
        }
        // The oldest last use goes first, so the least recently drawn images are freed first.
        candidates.sort((a, b) -> Long.compare(a.createTickController$lastUse(), b.createTickController$lastUse()));
        // Budgeted mode frees the oldest images until the rest fit the budget
        // (never below DATA_LRU_MIN images); without a budget every candidate is freed.
        long remaining = 0;
        // The floor keeps at least 32 images: a 40 MB budget gives 20, which is raised to 32.
        long maxImages = budget > 0 ? Math.max(budget / MB_PER_IMAGE, DATA_LRU_MIN) : 0;
        // remaining counts all tracked images, not just candidates, so freeing stops as soon as
        // the total fits.
        synchronized (TRACKED) { remaining = TRACKED.size(); }
        for (FtbMapRegionDuck d : candidates) {
            if (budget > 0 && remaining <= maxImages) break;
            d.createTickController$releaseImageNow();
            imagesEvicted++;
            remaining--;
        }
    }
}
