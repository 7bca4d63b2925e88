package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.flw.FlwSable;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;

/**
 * Caches {@code LevelRenderer.getLightColor} for block entity rendering. Entries expire after a
 * frame budget (with per-position jitter) and are invalidated by block, block entity and section
 * changes. Only reads on the pass thread against the current level are cached; all others return
 * -1 so the caller falls back to the real call.
 */
public final class BeLightCache {
    public static volatile boolean enabled = true;
    /** Refresh budget in frames; 0 disables expiry by frames. */
    private static volatile int refreshFrames = 120;
    private static volatile boolean resetRequested = true;
    /** Set off the render thread; the next pass drops the cache. */
    private static volatile boolean offThreadDirty;
    /** True while a block entity render pass is running. */
    public static boolean inPass;
    private static Thread passThread;

    private static Level level;
    private static int frame;

    // value layout: stamp counter in bits 40+, write frame (16 bits) at bit 24, light color in the low 24 bits
    private static final Long2LongOpenHashMap CACHE = new Long2LongOpenHashMap();
    // section key -> counter value when the section last changed; an entry is valid only if written at or after it
    private static final Long2IntOpenHashMap SECTIONS = new Long2IntOpenHashMap();
    /**
     * Starts at 1 so that SECTIONS' default of 0 treats every unchanged section as older than any
     * entry.
     */
    private static int counter = 1;
    private static final int MAX_ENTRIES = 32768;
    private static final int MAX_SECTIONS = 65536;
    /**
     * Keeps the stamp within the 24 bits above bit 40, so (int)(e >>> 40) stays non-negative.
     */
    private static final int MAX_STAMP = 0xFFFFFF;

    static {
        // -1 marks an absent position.
        CACHE.defaultReturnValue(-1L);
        SECTIONS.defaultReturnValue(0);
    }

    private BeLightCache() {}

    public static void configure(final boolean on, final int refresh) {
        // Clamped to 0..30000 so the budget fits the 16-bit frame age with room to spare.
        refreshFrames = Math.max(0, Math.min(30000, refresh));
        enabled = on;
        resetRequested = true;
    }

    public static void invalidateAll() {
        resetRequested = true;
    }

    /** Called at the head of the block entity render. */
    public static void beginPass() {
        if (!enabled) {
            inPass = false;
            if (!CACHE.isEmpty()) clearNow();
            return;
        }
        final Level current = Minecraft.getInstance().level;
        // A new level, a requested reset or a change seen off the render thread drops the whole
        // cache before this pass.
        if (current != level || resetRequested || offThreadDirty) {
            resetRequested = false;
            offThreadDirty = false;
            level = current;
            clearNow();
        }
        frame++;
        passThread = Thread.currentThread();
        inPass = current != null;
    }

    /** Called on every return of the block entity render. */
    public static void endPass() {
        inPass = false;
    }

    /** End of a level: the cache must not keep references to it. */
    public static void releaseLevel() {
        level = null;
        inPass = false;
        clearNow();
    }

    private static void clearNow() {
        CACHE.clear();
        SECTIONS.clear();
        counter = 1;
    }

    /** The cached {@code LevelRenderer.getLightColor}, or -1 when this read is not cacheable. */
    public static int lightColor(final BlockAndTintGetter getter, final BlockPos pos) {
        // Reads from another getter or another thread are not cached, and -1 tells the caller to
        // do the real call.
        if (getter != level || Thread.currentThread() != passThread) return -1;
        final long key = pos.asLong();
        final long e = CACHE.get(key);
        final int refresh = refreshFrames;
        // valid if written no earlier than its section's last stamp and within the frame budget
        if (e != -1L) {
            final int stamp = (int) (e >>> 40);
            // An entry written with counter c is invalid once its section is stamped later,
            // because stamping makes the section's value at least c+1.
            if (stamp >= SECTIONS.get(SectionPos.blockToSection(key))
                    && (refresh == 0 || ((frame - (int) (e >>> 24)) & 0xFFFF) < refresh)) {
                return (int) (e & 0xFFFFFFL);
            }
        }
        final int light = LevelRenderer.getLightColor(getter, getter.getBlockState(pos), pos);
        // values that do not fit the 24 bits of the entry are not cached
        if ((light & 0xFF000000) != 0) return light;
        // Only new positions in a sub-level are skipped. An existing entry is still overwritten.
        if (e == -1L && FlwSable.isInSubLevel(level, pos)) return light;
        // The whole map is cleared at the cap, but only when a new key would be added.
        if (e == -1L && CACHE.size() >= MAX_ENTRIES) CACHE.clear();
        // the write frame is back-dated by a per-position jitter so entries do not all expire together
        final int jitter = refresh <= 1 ? 0 : (int) ((HashCommon.mix(key) & 0x7fffffffL) % (refresh / 2 + 1));
        CACHE.put(key, ((long) counter << 40) | ((long) ((frame - jitter) & 0xFFFF) << 24) | light);
        return light;
    }

    public static void onSectionDirty(final int sx, final int sy, final int sz) {
        if (enabled && onRenderThread()) stamp(SectionPos.asLong(sx, sy, sz));
    }

    /** Stamps the section and its 26 neighbors. */
    public static void onSectionDirtyWithNeighbors(final int sx, final int sy, final int sz) {
        if (!enabled || !onRenderThread()) return;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    stamp(SectionPos.asLong(sx + dx, sy + dy, sz + dz));
    }

    /** Coordinates are inclusive block coordinates. */
    public static void onBlocksDirty(final int minX, final int minY, final int minZ,
                                     final int maxX, final int maxY, final int maxZ) {
        if (!enabled || !onRenderThread()) return;
        final int x0 = minX >> 4, y0 = minY >> 4, z0 = minZ >> 4;
        final int x1 = maxX >> 4, y1 = maxY >> 4, z1 = maxZ >> 4;
        // The long multiplication keeps a huge box from overflowing the section count.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 4096L) {
            clearNow(); // too many sections to stamp one by one
            return;
        }
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    stamp(SectionPos.asLong(x, y, z));
    }

    public static void onBlockChanged(final BlockPos pos, final Object oldState, final Object newState) {
        if (!enabled || !onRenderThread()) return;
        // This is an identity comparison, so only the same state object counts as unchanged.
        if (oldState == newState) {
            // same state: only this position's entry is dropped
            CACHE.remove(pos.asLong());
        } else {
            stamp(SectionPos.blockToSection(pos.asLong()));
        }
    }

    /** Block entity data arrived for the position: its entry is dropped. */
    public static void onBlockEntityData(final BlockPos pos) {
        if (enabled && onRenderThread()) CACHE.remove(pos.asLong());
    }

    private static boolean onRenderThread() {
        if (RenderSystem.isOnRenderThread()) return true;
        offThreadDirty = true; // the next pass on the render thread drops the cache
        return false;
    }

    private static void stamp(final long section) {
        // Skipping is harmless here, because entries written later carry the current counter,
        // which is at least every stored stamp.
        if (CACHE.isEmpty()) return;
        // When the stamp or section limit is hit, everything is cleared and the counter restarts
        // at 1.
        if (counter < MAX_STAMP && SECTIONS.size() < MAX_SECTIONS) SECTIONS.put(section, ++counter);
        else clearNow();
    }
}
