package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Section-level block-entity culling: skips whole sections that lie beyond the render distances and publishes a per-section verdict that
 * {@link BeRenderCull} reads through {@link #hintFor}.
 */
public final class BeSectionCull {

    /** Per array: does it contain an excluded class. Cleared when the exclusion generation changes. */
    private static final Map<BlockEntity[], Boolean> HAS_EXCLUDED = new WeakHashMap<>();

    /** Reused to test sub-level membership of a section. */
    private static final BlockPos.MutableBlockPos SCRATCH = new BlockPos.MutableBlockPos();

    /**
     * Generation whose exclusion answers HAS_EXCLUDED holds; a change clears the map.
     */
    private static int seenGeneration = -1;

    public static final int NO_HINT = 0;
    /**
     * HINT is set in every verdict, so any usable verdict is non-zero and NO_HINT stays distinct.
     */
    public static final int HINT = 1; // the verdict is usable at all
    public static final int HINT_SUB_LEVEL = 2; // the section lies in a Sable sub-level
    public static final int HINT_DIST_PASS = 4; // the farthest section corner is within the smaller render distance

    /**
     * One verdict at a time, for the array last passed through filter.
     */
    private static BlockEntity[] verdictArray;
    // Index of the next BE expected in verdictArray.
    private static int verdictCursor;
    private static Camera verdictCamera;
    private static int verdictFlags;
    private static boolean verdictSablePresent;
    /** The slot cache matching {@link #verdictArray}, or null. */
    private static BeSlots verdictSlots;

    /**
     * Outputs of the last successful hintFor, read by BeRenderCull right after it; hintSlots may
     * be null when no slot cache exists.
     */
    public static BeSlots hintSlots;
    public static int hintIndex;

    private static double verdictCamX, verdictCamY, verdictCamZ;

    /**
     * The drop mask found but not applied (while verifying), or 0 once the array has already been
     * filtered.
     */
    public static int verdictMode;

    /** True when the last {@link #hintFor} call matched only after a resync. */
    public static boolean lastHintResynced;

    /** How far hintFor searches ahead after a cursor miss. */
    private static final int RESYNC_WINDOW = 16;

    private BeSectionCull() {
    }

    public static BlockEntity[] filter(BlockEntity[] tick, int sx, int sy, int sz, boolean global) {
        return filter(tick, sx, sy, sz, global, null);
    }

    /**
     * Returns {@code null} when the section should be skipped entirely, otherwise the BE array to render.
     */
    public static BlockEntity[] filter(BlockEntity[] tick, int sx, int sy, int sz, boolean global, Object section) {
        // Clear first so an early return never leaves the previous section's verdict for this
        // array's BEs.
        verdictArray = null;
        verdictSlots = null;
        // Null or empty arrays are returned unchanged and get no verdict.
        if (tick == null || tick.length == 0) return tick;
        // Global sections are only skipped when global section culling is on.
        if ((!global || FpsMiscSwitches.beGlobalSectionCull) && skip(tick, sx, sy, sz)) return null;
        if (!FpsMiscSwitches.beSectionVerdicts) return tick;
        return computeVerdict(tick, sx, sy, sz, global, section);
    }

    /**
     * Builds the per-section verdict that {@link BeRenderCull} short-circuits against, and drops far BEs from the array when section filtering is on.
     */
    private static BlockEntity[] computeVerdict(BlockEntity[] tick, int sx, int sy, int sz, boolean global, Object section) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.getBlockEntityRenderDispatcher().camera;
        Level level = mc.level;
        // Without a camera or level, verification is turned off and no verdict is published.
        if (camera == null || level == null) {
            BeCullCheck.verifying = false;
            return tick;
        }
        BeCullCheck.onVerdict(level, sx, sy, sz);

        Vec3 pos = camera.getPosition();
        boolean sablePresent = SableClientCompat.present();
        boolean sectionSubLevel = sablePresent && SableClientCompat.isInSubLevel(level, SCRATCH.set(sx, sy, sz), level.getGameTime());
        int flags = HINT;
        if (sectionSubLevel) {
            flags |= HINT_SUB_LEVEL;
        } else {
            // Farthest section corner against the smaller of the two distances: within it, every BE passes the distance test.
            double limitSq = Math.min(TickControllerClientConfig.beRenderDistanceSq, TickControllerClientConfig.otherBeRenderDistanceSq);
            // Per axis, the larger distance to either face of the 16-block section. For example,
            // camera x = 20 and sx = 0 give max(20, 4) = 20.
            double dx = Math.max(Math.abs(pos.x - sx), Math.abs(pos.x - (sx + 16)));
            double dy = Math.max(Math.abs(pos.y - sy), Math.abs(pos.y - (sy + 16)));
            double dz = Math.max(Math.abs(pos.z - sz), Math.abs(pos.z - (sz + 16)));
            // The smaller limit is used so the bit holds for both Create and other BEs.
            if (dx * dx + dy * dy + dz * dz <= limitSq) flags |= HINT_DIST_PASS;
        }

        // Slots for this array, reused from the section holder while the array and the exclusion generation stay the same.
        BeSlots slots = null;
        // Sub-level sections never get slots, so the fast path cannot apply there.
        if (!sectionSubLevel && FpsMiscSwitches.beSlotCache && section instanceof BeSlotHolder holder) {
            slots = holder.createTickController$beSlots(global);
            // Rebuild when the holder's slots came from a different array object or an older
            // exclusion generation.
            if (slots == null || slots.source != tick || slots.generation != CullingExclusions.generation) {
                slots = BeSlots.build(tick);
                holder.createTickController$setBeSlots(global, slots);
            }
        }

        int drop = 0;
        if (slots != null && FpsMiscSwitches.beSectionFilter && FpsMiscSwitches.JVM_BE_SECTION_FILTER && (!global || FpsMiscSwitches.beGlobalSectionCull) && !BeCullCheck.disabled && (sablePresent || SableClientCompat.settled()) && !IrisShadowCompat.isShadowPass()) {
            // Nearest section point: past a tier's distance, every BE of that tier is out of range.
            double ex = Math.max(Math.max(sx - pos.x, pos.x - (sx + 16)), 0.0D);
            // Zero on an axis where the camera lies within the section's span. For example, camera
            // x = 20 and sx = 0 give max(-20, 4, 0) = 4.
            double ey = Math.max(Math.max(sy - pos.y, pos.y - (sy + 16)), 0.0D);
            double ez = Math.max(Math.max(sz - pos.z, pos.z - (sz + 16)), 0.0D);
            double edge = ex * ex + ey * ey + ez * ez;
            if (TickControllerClientConfig.beRenderCullingActive && edge > TickControllerClientConfig.beRenderDistanceSq) drop |= BeSlots.DROP_SMART;
            if (TickControllerClientConfig.otherBeRenderCullingActive && edge > TickControllerClientConfig.otherBeRenderDistanceSq) drop |= BeSlots.DROP_OTHER;
            // While verifying, the drop is only recorded in verdictMode, not applied.
            if (drop != 0 && BeCullCheck.verifying && !sameElements(slots.refs, tick)) BeCullCheck.arrayChanged();
            if (drop != 0 && !BeCullCheck.verifying) {
                // The filtered view is cached per mode inside the slots, so repeat frames reuse
                // the same array.
                BeSlots filt = slots.filtered(drop);
                BeCullCheck.statDropped += slots.refs.length - filt.refs.length;
                BeCullCheck.statSectionsFiltered++;
                if (filt == BeSlots.EMPTY) {
                    // Nothing of this section renders.
                    verdictArray = null;
                    verdictSlots = null;
                    return null;
                }
                slots = filt;
                // The filtered array replaces tick, so the BEs the renderer iterates match
                // verdictArray by identity.
                tick = filt.source;
                drop = 0; // the array is already filtered
            }
        }

        verdictMode = drop;
        verdictCamera = camera;
        verdictCamX = pos.x;
        verdictCamY = pos.y;
        verdictCamZ = pos.z;
        verdictFlags = flags;
        verdictSablePresent = sablePresent;
        // hintFor expects BEs in array order starting here.
        verdictCursor = 0;
        verdictSlots = slots;
        verdictArray = tick;
        return tick;
    }

    /**
     * True iff a and b hold the same references in the same order.
     */
    private static boolean sameElements(BlockEntity[] a, BlockEntity[] b) {
        int n = a.length;
        if (b.length != n) return false;
        for (int i = 0; i < n; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /**
     * The section verdict bits for this BE, or {@link #NO_HINT} when the verdict does not cover it. The BE must be the next element of the
     * verdict array (or be found within {@link #RESYNC_WINDOW} after it) and the camera must be the verdict's camera or sit at the same position.
     */
    public static int hintFor(BlockEntity be, Camera camera) {
        lastHintResynced = false;
        BlockEntity[] array = verdictArray;
        if (array == null) {
            BeCullCheck.statNoVerdict++;
            return NO_HINT;
        }
        int i = verdictCursor;
        // On a miss, search up to 16 slots ahead. BEs passed over lose their hint, and the cursor
        // then continues after the match.
        if (i >= array.length || array[i] != be) {
            int j = -1;
            if (FpsMiscSwitches.beHintResync && FpsMiscSwitches.JVM_BE_HINT_RESYNC && !BeCullCheck.disabled) {
                // For example, i = 0 with 100 BEs searches k = 1 to 16.
                int end = Math.min(array.length, i + 1 + RESYNC_WINDOW);
                for (int k = i + 1; k < end; k++) {
                    if (array[k] == be) {
                        j = k;
                        break;
                    }
                }
            }
            if (j < 0) {
                BeCullCheck.statCursor++;
                return NO_HINT;
            }
            BeCullCheck.statResynced++;
            lastHintResynced = true;
            i = j;
        }
        // Another camera object is accepted only if its position equals the verdict's recorded
        // camera position exactly.
        if (camera != verdictCamera) {
            Vec3 p;
            if (camera == null || !FpsMiscSwitches.beHintResync || !FpsMiscSwitches.JVM_BE_HINT_RESYNC
                    || BeCullCheck.disabled || (p = camera.getPosition()) == null || p.x != verdictCamX
                    || p.y != verdictCamY || p.z != verdictCamZ) {
                BeCullCheck.statCamera++;
                return NO_HINT;
            }
            lastHintResynced = true;
        }
        // The cursor advances before the Sable check, so later BEs stay in step even when this one
        // gets NO_HINT.
        verdictCursor = i + 1;
        // Sable appeared after the verdict was built: its sub-level facts are missing.
        if (!verdictSablePresent && SableClientCompat.present()) return NO_HINT;
        hintSlots = verdictSlots;
        hintIndex = i;
        return verdictFlags;
    }

    /**
     * True when the whole section lies beyond both render distances, is not in a Sable sub-level and holds no excluded class.
     */
    public static boolean skip(BlockEntity[] tick, int sx, int sy, int sz) {
        // Empty arrays are never skipped.
        if (tick == null || tick.length == 0) return false;
        // Only when both distance culls are enabled.
        if (!TickControllerClientConfig.beRenderCullingActive || !TickControllerClientConfig.otherBeRenderCullingActive) return false;
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.getBlockEntityRenderDispatcher().camera;
        if (camera == null || !camera.isInitialized()) return false;
        // Shadow pass uses a different camera transform; skip.
        if (IrisShadowCompat.isShadowPass()) return false;

        // Distance from the camera to the section box, against the larger radius.
        Vec3 pos = camera.getPosition();
        double dx = Math.max(Math.max(sx - pos.x, pos.x - (sx + 16)), 0.0);
        double dy = Math.max(Math.max(sy - pos.y, pos.y - (sy + 16)), 0.0);
        double dz = Math.max(Math.max(sz - pos.z, pos.z - (sz + 16)), 0.0);
        double dBox = dx * dx + dy * dy + dz * dz;
        // One block of margin over the larger radius. For example, distances 64 and 32 give maxR =
        // 65, compared against 4225.
        double maxR = Math.max(TickControllerClientConfig.beRenderDistance, TickControllerClientConfig.otherBeRenderDistance) + 1;
        if (dBox <= maxR * maxR) return false;

        Level level = mc.level;
        if (level != null && SableClientCompat.present()) {
            BlockPos cursor = SCRATCH.set(sx, sy, sz);
            if (SableClientCompat.isInSubLevel(level, cursor, level.getGameTime())) return false;
        }

        int generation = CullingExclusions.generation;
        if (generation != seenGeneration) {
            HAS_EXCLUDED.clear();
            seenGeneration = generation;
        }
        // Cached per array identity. A section holding any excluded class is never skipped whole.
        return !HAS_EXCLUDED.computeIfAbsent(tick, BeSectionCull::containsExcluded);
    }

    private static boolean containsExcluded(BlockEntity[] batch) {
        for (BlockEntity be : batch) {
            // Null entries are ignored.
            if (be != null && CullingExclusions.isExcluded(be.getClass())) return true;
        }
        return false;
    }
}
