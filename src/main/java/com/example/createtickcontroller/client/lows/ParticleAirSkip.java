package com.example.createtickcontroller.client.lows;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.slf4j.Logger;

/**
 * Lets a particle's move skip the block-collision query when its swept box only touches air. Only
 * chunks that are {@link ChunkAccess} are read; any other getter falls back to vanilla. Air states
 * with a collision shape count as solid. A sampled self-check compares with the vanilla result and
 * turns the skip off for the session on a mismatch. Any uncertainty returns false and the vanilla
 * call runs.
 */
public final class ParticleAirSkip {

    private ParticleAirSkip() { }

    private static final Logger LOGGER = LogUtils.getLogger();

    private static int sample; // one real check per 256 skips
    // Set on any self-check mismatch; stays off for the session.
    private static volatile boolean disabled;

    /**
     * 0 means not yet checked, 1 ready and -1 registry check failed. Once set, it never changes.
     */
    private static int airShapesOk; // lazy: the registry must be populated when first asked
    public static long skips;
    public static long checks;
    public static long calls;       // noBlockCanCollide invocations, and of them
    public static long nonAir;      // ones that met a non-air cell, and of them
    public static long unknownGetter; // ones that found a getter other than ChunkAccess
    // Air states with a non-empty collision shape: treated like non-air.
    private static Set<BlockState> solidAir;
    // The same set as a predicate, for PalettedContainer.maybeHas.
    private static Predicate<BlockState> solidAirTest;

    public static boolean enabled() {
        return LowsSwitches.particleAirSectionSkip && LowsSwitches.JVM_PARTICLE_AIR_SECTION_SKIP && !disabled;
    }

    private static boolean airReady() {
        if (airShapesOk == 0) {
            int ok = 1;
            // This is an identity set, so block states are compared by instance as held in the
            // registry.
            Set<BlockState> set = Collections.newSetFromMap(new IdentityHashMap<>());
            try {
                for (BlockState s : Block.BLOCK_STATE_REGISTRY) {
                    if (s.isAir() && !s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty()).isEmpty()) {
                        set.add(s);
                    }
                }
                if (!set.isEmpty()) LOGGER.info("[CTC] particleAirSectionSkip: {} air block state(s) with a collision shape kept on the vanilla path (e.g. {})", set.size(), set.iterator().next());
            } catch (Throwable t) {
                ok = -1;
                LOGGER.info("[CTC] particleAirSectionSkip off: registry check failed ({})", t.toString());
            }
            // Both fields are assigned even on failure, so they are non-null after the first call.
            solidAir = set;
            solidAirTest = set::contains;
            airShapesOk = ok;
        }
        return airShapesOk > 0;
    }

    /** Conservative: true ONLY when the vanilla call would return "no blocks" with certainty. */
    public static boolean noBlockCanCollide(Level level, AABB box, Vec3 move) {
        calls++;
        if (!airReady()) return false;
        Set<BlockState> special = solidAir;
        boolean anySpecial = !special.isEmpty();

        AABB b = box.expandTowards(move);
        // Block range of the swept box, widened by one block on each side.
        int x0 = Mth.floor(b.minX - 1.0E-7D) - 1;
        int x1 = Mth.floor(b.maxX + 1.0E-7D) + 1;
        int y0 = Mth.floor(b.minY - 1.0E-7D) - 1;
        int y1 = Mth.floor(b.maxY + 1.0E-7D) + 1;
        int z0 = Mth.floor(b.minZ - 1.0E-7D) - 1;
        int z1 = Mth.floor(b.maxZ + 1.0E-7D) + 1;
        // A box larger than 32 blocks on any axis is left to vanilla.
        if (x1 - x0 > 32 || z1- z0 > 32 || y1 - y0 > 32) return false;

        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight() - 1;
        // The shift floors negative coordinates: y = -1 and y = -16 lie in section -1, and y = -17
        // lies in section -2.
        int sy0 = Math.max(y0, minY) >> 4;
        int sy1 = Math.min(y1, maxY) >> 4;
        // No overlap with the build height: nothing to collide with.
        if (Math.max(y0, minY) > Math.min(y1, maxY)) return true;

        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                BlockGetter g = level.getChunkForCollisions(cx, cz);
                // A missing chunk is treated as holding no blocks.
                if (g == null) continue; // no chunk, nothing to collide with
                if (!(g instanceof ChunkAccess chunk)) { // unknown getter: leave it to vanilla
                    unknownGetter++;
                    return false;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int sy = sy0; sy <= sy1; sy++) {
                    int idx = chunk.getSectionIndexFromSectionY(sy);
                    // Sections outside the chunk's array are skipped.
                    if (idx < 0 || idx >= sections.length) continue;
                    LevelChunkSection s = sections[idx];
                    // An all-air section is skipped unless its palette may hold a solid air state.
                    // A true from maybeHas leads to the cell scan below.
                    if (s == null || (s.hasOnlyAir() && (!anySpecial || !s.getStates().maybeHas(solidAirTest)))) continue; // air section
                    // The block range is clipped to this chunk's 16 x 16 columns and this
                    // section's 16 rows.
                    int bx0 = Math.max(x0, cx << 4), bx1 = Math.min(x1, (cx << 4) + 15);
                    int bz0 = Math.max(z0, cz << 4), bz1 = Math.min(z1, (cz << 4) + 15);
                    int by0 = Math.max(Math.max(y0, minY), sy << 4), by1 = Math.min(Math.min(y1, maxY), (sy << 4) + 15);
                    for (int by = by0; by <= by1; by++) {
                        for (int bz = bz0; bz <= bz1; bz++) {
                            for (int bx = bx0; bx <= bx1; bx++) {
                                // & 15 gives the local index, also for negatives: -1 & 15 = 15.
                                BlockState st = s.getBlockState(bx & 15, by & 15, bz & 15);
                                // The first cell that may collide hands the call back to vanilla.
                                if (!st.isAir() || (anySpecial && special.contains(st))) { // may collide
                                    nonAir++;
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /** Entered under the guard: returns `move` unchanged and verifies the real result once per 256. */
    public static Vec3 skipped(Vec3 move, Supplier<Vec3> vanilla) {
        skips++;
        // Every 256th skip runs the vanilla supplier and compares the results.
        if ((++sample & 255) == 0) {
            checks++;
            try {
                Vec3 v = vanilla.get();
                // Components are compared exactly. On any difference the vanilla result is
                // returned for this call and the skip stays off.
                if (v.x != move.x || v.y != move.y || v.z != move.z) {
                    disabled = true;
                    LOGGER.warn("[CTC] particleAirSectionSkip self-check: vanilla {} vs {}, turned off for this session.", v, move);
                    return v;
                }
            } catch (RuntimeException ex) {
                disabled = true;
                LOGGER.warn("[CTC] particleAirSectionSkip self-check failed, turned off for this session.", ex);
            }
        }
        return move;
    }

    public static String describe() {
        return "particleAirSectionSkip=" + (LowsSwitches.particleAirSectionSkip && LowsSwitches.JVM_PARTICLE_AIR_SECTION_SKIP) + (disabled ? " DISABLED(self-check)" : "")
                + (airShapesOk < 0 ? " OFF(air shape)" : "")
                + " calls=" + calls + " skips=" + skips + " nonAir=" + nonAir + " otherGetter=" + unknownGetter + " checks=" + checks;
    }
}
