package com.example.createtickcontroller.client;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Optional client-side bridge to Sable's true-distance projection, so block entities
 * inside sub-levels can be culled and sound-limited by the distance they actually
 * render and sound at.
 *
 * <p>Resolved by reflection on first use: if Sable is absent or the calls fail, every
 * method degrades to "no opinion" and at most a warning is logged. The Sable classes
 * are only referenced through class name strings, so the mod works when Sable is absent.
 */
public final class SableClientCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int UNRESOLVED = 0;
    private static final int RESOLVED = 1;
    private static final int ABSENT = -1;

    private static volatile int state = UNRESOLVED;
    private static int retries = 0;
    private static final int MAX_RETRIES = 200;

    private static Object helper;
    private static MethodHandle getContaining;       // (Level,int,int)Object
    private static MethodHandle projectOut;          // (Level,Vector3dc,Vector3d)Vector3d
    private static MethodHandle distSqHandle;        // (Level,Vector3dc,double,double,double)double
    private static MethodHandle cameraPosGetter;     // getter of BlockEntityRenderDispatcher.sable$cameraPos, (Object)Object

    /**
     * True once resolution has settled either way (present or definitively absent).
     */
    public static boolean settled() {
        return state != UNRESOLVED;
    }

    public static boolean present() {
        int s = state;
        if (s == RESOLVED) return true;
        if (s == ABSENT) return false;
        return resolve();
    }

    private static synchronized boolean resolve() {
        if (state != UNRESOLVED) return state == RESOLVED;
        try {
            Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
            Object h = sable.getField("HELPER").get(null);
            if (h == null) {
                // HELPER not initialized yet; retry on later calls up to the limit.
                if (++retries >= MAX_RETRIES) {
                    state = ABSENT;
                    LOGGER.warn("Sable is installed but Sable.HELPER never initialized - shipboard true-distance optimizations disabled");
                }
                return false;
            }
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            Class<?> compSable = Class.forName("dev.ryanhcode.sable.ActiveSableCompanion");
            Class<?> vec3dc = Class.forName("org.joml.Vector3dc");
            getContaining = lk.unreflect(compSable.getMethod("getContaining", Level.class, int.class, int.class));
            projectOut = lk.unreflect(compSable.getMethod("projectOutOfSubLevel", Level.class, vec3dc, Vector3d.class));
            distSqHandle = lk.unreflect(compSable.getMethod("distanceSquaredWithSubLevels", Level.class, vec3dc, double.class, double.class, double.class));

            // A missing sable$cameraPos field only disables render culling; the
            // tick and sound paths do not need it.
            try {
                Field f = BlockEntityRenderDispatcher.class.getDeclaredField("sable$cameraPos");
                f.setAccessible(true);
                MethodHandle piecewise = lk.unreflectGetter(f);
                // Retype to (Object)Object so invokeExact has a fixed shape.
                cameraPosGetter = piecewise.asType(MethodType.methodType(Object.class, Object.class));
            } catch (Throwable t) {
                cameraPosGetter = null;
                LOGGER.warn("Sable dispatcher camera override field not found - shipboard render culling disabled (tick/sound fixes still active)");
            }

            helper = h;
            state = RESOLVED;
            LOGGER.info("Sable client bridge resolved - true-distance optimizations active for sub-level block entities");
            return true;
        } catch (ClassNotFoundException e) {
            state = ABSENT;
            return false;
        } catch (Throwable t) {
            state = ABSENT;
            LOGGER.warn("Sable client bridge failed to resolve - shipboard true-distance optimizations disabled", t);
            return false;
        }
    }

    // ---- "is this chunk in a sub-level?" cache -----------------------------------------
    // Flushed when the level changes or after CACHE_TTL_TICKS game ticks.

    private static final Object NOT_IN_SUBLEVEL = new Object();
    private static final long CACHE_TTL_TICKS = 100;
    private static final Long2ObjectOpenHashMap<Object> chunkCache = new Long2ObjectOpenHashMap<>();
    private static Level cacheLevel;
    private static long cacheFlushTime = Long.MIN_VALUE;

    /** True if the chunk containing {@code pos} belongs to a sub-level (plot). */
    public static boolean isInSubLevel(Level level, BlockPos pos, long gameTime) {
        if (!present()) return false;
        if (level != cacheLevel || gameTime - cacheFlushTime > CACHE_TTL_TICKS) {
            chunkCache.clear();
            cacheLevel = level;
            cacheFlushTime = gameTime;
        }
        long key = ChunkPos.asLong(pos);
        Object companion = chunkCache.get(key);
        if (companion == null) {
            try {
                companion = (Object) getContaining.invoke(helper, level, pos.getX() >> 4, pos.getZ() >> 4);
            } catch (Throwable t) {
                companion = null; // treat as not in a sub-level, don't crash the level
            }
            if (companion == null) companion = NOT_IN_SUBLEVEL;
            chunkCache.put(key, companion);
        }
        return companion != NOT_IN_SUBLEVEL;
    }

    // ---- true world distances --------------------------------------------------------

    private static final Vector3d scratchIn = new Vector3d();
    private static final Vector3d scratchOut = new Vector3d();

    /**
     * Squared distance from the camera to the block's projected world position
     * (block center, +0.5). Returns a negative value when projection throws, so
     * callers keep their existing decisions.
     */
    public static double projectedDistSq(Level level, BlockPos pos, double camX, double camY, double camZ) {
        return projectedDistSq(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, camX, camY, camZ);
    }

    /**
     * Same projection as {@link #projectedDistSq(Level, BlockPos, double, double, double)}
     * but taking an arbitrary position instead of a block center.
     */
    public static double projectedDistSq(Level level, double x, double y, double z, double camX, double camY, double camZ) {
        try {
            scratchIn.set(x, y, z);
            Vector3d world = (Vector3d) projectOut.invoke(helper, level, scratchIn, scratchOut);
            double dx = camX - world.x, dy = camY - world.y, dz = camZ - world.z;
            return dx * dx + dy * dy + dz * dz;
        } catch (Throwable t) {
            return -1.0;
        }
    }

    /**
     * Squared distance from a sound's position to the listener, via Sable's
     * {@code distanceSquaredWithSubLevels}. Falls back to the plain squared distance
     * if the Sable call fails.
     */
    public static double soundDistSq(Level level, double x, double y, double z,
                                     double px, double py, double pz) {
        try {
            scratchIn.set(x, y, z);
            return (double) distSqHandle.invoke(helper, level, scratchIn, px, py, pz);
        } catch (Throwable t) {
            double dx = px - x, dy = py - y, dz = pz - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Returns the camera position to measure culling distances from: Sable's
     * {@code sable$cameraPos} field on the given dispatcher when available and
     * non-null, otherwise {@code fallback}.
     */
    public static Vec3 moveCameraPosForCheck(Object dispatcher, Vec3 fallback) {
        if (cameraPosGetter == null) return fallback;
        try {
            Vec3 pos = (Vec3) (Object) cameraPosGetter.invokeExact(dispatcher);
            return pos != null ? pos : fallback;
        } catch (Throwable t) {
            return fallback; // failure for this call only
        }
    }

    private SableClientCompat() {}
}
