package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared block-entity render-culling decision: distance culling and behind-camera culling, with Sable sub-level handling.
 */
public final class BeRenderCull {
    /**
     * The last BE that the early cull let through. Consumed by {@link #cullAtDispatcher} so the same BE is not tested twice.
     */
    private static Object passedEarly;

    /**
     * The early cull. Uses the section verdict hint when it covers this BE, otherwise the general path.
     *
     * @return true to skip rendering the BE.
     */
    public static boolean cullEarly(BlockEntity be, Object renderer, Camera camera) {
        int hint = BeSectionCull.hintFor(be, camera);
        // Fast path: a hinted, non-sub-level Create BE whose cached slot still matches.
        BeSlots slots;
        int i;
        boolean culled;
        // All three checks are needed before the slot is trusted: the slot must hold this exact
        // BE, come from a non-null entry, and have been built under the current exclusion
        // generation. Otherwise its position, SMART and EXCLUDED bits may describe another BE or
        // an outdated exclusion list.
        if (hint != 0
                && (hint & BeSectionCull.HINT_SUB_LEVEL) == 0
                && (slots = BeSectionCull.hintSlots) != null
                && slots.refs[i = BeSectionCull.hintIndex] == be
                && (slots.flags[i] & BeSlots.VALID) != 0
                && slots.generation == CullingExclusions.generation) {
            culled = fastCull(be, camera, hint, slots, i);
            BeCullCheck.statFast++;
        } else {
            // The hint still helps on this path: it decides sub-level membership and can waive the
            // distance test, so only the exclusion lookup and geometry are recomputed.
            culled = shouldCull(be, renderer, camera, /*readSableOverride=*/ false, hint);
            if (hint != 0) BeCullCheck.statHinted++;
            else BeCullCheck.statGeneral++;
        }
        // While verifying, compare hinted verdicts against the independent check.
        if (BeCullCheck.verifying && hint != 0 && (BeSectionCull.lastHintResynced || BeCullCheck.wouldDrop(be))) BeCullCheck.check(be, renderer, camera, culled, hint, BeSectionCull.hintSlots, BeSectionCull.hintIndex);
        if (culled) return true;
        // Only one BE is remembered, so the skip at the dispatcher works only when this same BE
        // reaches it next; any other BE in between overwrites or ignores it.
        passedEarly = be; // consumed by cullAtDispatcher
        return false;
    }

    /**
     * The section-verdict hot path: reads position, type and exclusion from the cached slot instead of the BE.
     */
    private static boolean fastCull(BlockEntity be, Camera camera, int hint, BeSlots slots, int i) {
        byte flags = slots.flags[i];
        boolean smart = (flags & BeSlots.SMART) != 0;
        boolean dist = smart ? TickControllerClientConfig.beRenderCullingActive : TickControllerClientConfig.otherBeRenderCullingActive;
        boolean behind = TickControllerClientConfig.behindCameraCulling;
        // With neither cull enabled for this kind of BE, nothing here can cull it.
        if (!dist && !behind) return false;
        Vec3 pos = camera.getPosition();
        // Slot positions are integers, so (bx + 0.5) matches shouldCull's (pos.getX() + 0.5).
        int[] sp = slots.pos;
        int p = 3 * i;
        int bx = sp[p], by = sp[p + 1], bz = sp[p + 2];
        if (dist && (hint & BeSectionCull.HINT_DIST_PASS) == 0) {
            double dx = pos.x - (bx + 0.5D);
            double dy = pos.y - (by + 0.5D);
            double dz = pos.z - (bz + 0.5D);
            double d2 = dx * dx + dy * dy + dz * dz;
            double maxD2 = smart ? TickControllerClientConfig.beRenderDistanceSq : TickControllerClientConfig.otherBeRenderDistanceSq;
            // Excluded BEs are never culled; the exclusion bit comes from the slot, not a fresh
            // lookup.
            if (d2 > maxD2) return (flags & BeSlots.EXCLUDED) == 0;
        }
        if (behind && !IrisShadowCompat.isShadowPass()) {
            Vector3f look = camera.getLookVector();
            // Create BEs use their render bounding box, cached per slot and refreshed when the box object changes; others use the block position padded by 1.5.
            double tx0, ty0, tz0, tx1, ty1, tz1;
            if (smart) {
                AABB b = ((SmartBlockEntity) be).getRenderBoundingBox();
                double[] box = slots.box;
                int bi = 6 * i;
                // The cached values are refreshed only when the box object differs by identity
                // from the one they were read from.
                if (b != null && slots.boxRef[i] != b) {
                    box[bi] = b.minX;
                    box[bi + 1] = b.minY;
                    box[bi + 2] = b.minZ;
                    box[bi + 3] = b.maxX;
                    box[bi + 4] = b.maxY;
                    box[bi + 5] = b.maxZ;
                    slots.boxRef[i] = b;
                }
                tx0 = box[bi];
                ty0 = box[bi + 1];
                tz0 = box[bi + 2];
                tx1 = box[bi + 3];
                ty1 = box[bi + 4];
                tz1 = box[bi + 5];
            } else {
                // The block cube padded by 1.5 on each side, e.g. bx = 10 gives x from 8.5 to
                // 12.5.
                tx0 = bx - 1.5D;
                tx1 = bx + 2.5D;
                ty0 = by - 1.5D;
                ty1 = by + 2.5D;
                tz0 = bz - 1.5D;
                tz1 = bz + 2.5D;
            }
            // Taking the max bound where the look component is non-negative gives the corner with
            // the largest dot product with the look vector.
            double closestX = (look.x >= 0 ? tx1 : tx0) - pos.x;
            double closestY = (look.y >= 0 ? ty1 : ty0) - pos.y;
            double closestZ = (look.z >= 0 ? tz1 : tz0) - pos.z;
            if (closestX * look.x + closestY * look.y + closestZ * look.z < -0.5D) return (flags & BeSlots.EXCLUDED) == 0;
        }
        return false;
    }

    /**
     * The dispatcher cull. A BE the early cull just let through is not tested again.
     */
    public static boolean cullAtDispatcher(BlockEntity be, Object renderer, Camera camera) {
        // One-shot: clearing makes a later dispatcher call for the same BE run the full test.
        if (passedEarly == be) {
            passedEarly = null;
            return false;
        }
        return shouldCull(be, renderer, camera, /*readSableOverride=*/ true);
    }

    /**
     * The general-path decision without hints, used by the {@link BeCullCheck} verification.
     */
    static boolean generalCull(BlockEntity be, Object renderer, Camera camera) {
        return shouldCull(be, renderer, camera, /*readSableOverride=*/ false, /*hint=*/ 0);
    }

    /**
     * True iff {@code be} should not render this frame.
     *
     * @param readSableOverride whether to consult Sable's camera override for the check position.
     */
    public static boolean shouldCull(BlockEntity be, Object renderer, Camera camera, boolean readSableOverride) {
        return shouldCull(be, renderer, camera, readSableOverride, /*hint=*/ 0);
    }

    /**
     * @param hint 0 for unhinted calls; otherwise the section verdict's bits ({@link BeSectionCull#HINT_SUB_LEVEL}, {@link BeSectionCull#HINT_DIST_PASS}).
     */
    private static boolean shouldCull(BlockEntity be, Object renderer, Camera camera, boolean readSableOverride, int hint) {
        // Without a camera nothing is culled.
        if (camera == null) return false;
        boolean create = be instanceof SmartBlockEntity;
        boolean distanceCull = create ? TickControllerClientConfig.beRenderCullingActive : TickControllerClientConfig.otherBeRenderCullingActive;
        boolean behindCull = TickControllerClientConfig.behindCameraCulling;
        // Return early only when Sable culling cannot switch distance culling on later, which
        // needs a Create BE, the Sable switch and Sable loaded.
        if (!distanceCull && !behindCull
                && (!create || !TickControllerClientConfig.sableRenderCullingActive || !SableClientCompat.present())) return false;
        Vec3 pos = camera.getPosition();
        boolean aboardSable = false;
        boolean projectionFailed = false;
        // Projected distance to a sub-level BE, or negative when not available.
        double sableSubLevelDistSq = -1.0D;
        if (SableClientCompat.present()) {
            // moveCameraPosForCheck signals an override by returning a different object, so
            // identity decides "aboard"; early calls pass false and never move the camera.
            Vec3 moved = readSableOverride ? SableClientCompat.moveCameraPosForCheck(renderer, pos) : pos;
            if (moved != pos) {
                pos = moved;
                aboardSable = true;
            } else {
                Level beLevel = null;
                boolean beInSubLevel;
                if (hint != 0) {
                    // The section verdict already decided sub-level membership.
                    beInSubLevel = (hint & BeSectionCull.HINT_SUB_LEVEL) != 0 && (beLevel = be.getLevel()) != null;
                } else {
                    beLevel = be.getLevel();
                    beInSubLevel = beLevel != null && SableClientCompat.isInSubLevel(beLevel, be.getBlockPos(), beLevel.getGameTime());
                }
                if (beInSubLevel) {
                    aboardSable = true;
                    sableSubLevelDistSq = SableClientCompat.projectedDistSq(beLevel, be.getBlockPos(), pos.x, pos.y, pos.z);
                    // A negative projection means it failed; distance culling is then turned off
                    // for this BE below.
                    projectionFailed = sableSubLevelDistSq < 0.0D;
                }
            }
            if (aboardSable) {
                // Aboard, Create BEs follow the Sable switch, while other BEs keep their own
                // switch.
                distanceCull = !projectionFailed && (create ? TickControllerClientConfig.sableRenderCullingActive : TickControllerClientConfig.otherBeRenderCullingActive);
            }
        }
        // With a hint, the exclusion lookup is deferred until a cull would actually happen.
        boolean lazyExclusion = hint != 0;
        // Aboard BEs are checked against the aboard exemption list instead of the exclusion list.
        if (!lazyExclusion && (aboardSable ? CullingExclusions.isExemptAboard(be.getClass()) : CullingExclusions.isExcluded(be.getClass()))) return false;
        // The distance-pass bit was measured from the world-space camera, so it is ignored when
        // the check position is moved or projected.
        if (distanceCull && !aboardSable && (hint & BeSectionCull.HINT_DIST_PASS) != 0) distanceCull = false;
        if (distanceCull) {
            double distSq;
            // A valid projected sub-level distance replaces the plain centre-to-camera distance.
            if (sableSubLevelDistSq >= 0.0D) {
                distSq = sableSubLevelDistSq;
            } else {
                BlockPos bePos = be.getBlockPos();
                double dx = pos.x - (bePos.getX() + 0.5D);
                double dy = pos.y - (bePos.getY() + 0.5D);
                double dz = pos.z - (bePos.getZ() + 0.5D);
                distSq = dx * dx + dy * dy + dz * dz;
            }
            // Only Create BEs use the Sable distance aboard; other BEs always use their own
            // distance.
            double maxSq = create
                ? (aboardSable ? TickControllerClientConfig.sableRenderDistanceSq : TickControllerClientConfig.beRenderDistanceSq)
                : TickControllerClientConfig.otherBeRenderDistanceSq;
            if (distSq > maxSq) {
                // With a hint, the exclusion check was deferred to here, so it runs only when the
                // BE would otherwise be culled.
                return !lazyExclusion || (aboardSable
                    ? !CullingExclusions.isExemptAboard(be.getClass())
                    : !CullingExclusions.isExcluded(be.getClass()));
            }
        }
        // Aboard BEs are never culled for being behind the camera.
        if (aboardSable) return false;
        // The shadow pass renders from a different view, so behind-camera culling is skipped
        // there.
        if (behindCull && !IrisShadowCompat.isShadowPass()) {
            Vector3f look = camera.getLookVector();
            double tx0, ty0, tz0, tx1, ty1, tz1;
            if (create) {
                AABB b = ((SmartBlockEntity) be).getRenderBoundingBox();
                tx0 = b.minX;
                ty0 = b.minY;
                tz0 = b.minZ;
                tx1 = b.maxX;
                ty1 = b.maxY;
                tz1 = b.maxZ;
            } else {
                BlockPos bePos = be.getBlockPos();
                tx0 = bePos.getX() - 1.5D;
                tx1 = bePos.getX() + 2.5D;
                ty0 = bePos.getY() - 1.5D;
                ty1 = bePos.getY() + 2.5D;
                tz0 = bePos.getZ() - 1.5D;
                tz1 = bePos.getZ() + 2.5D;
            }
            // The box corner farthest along the look vector; cull only when even that one is clearly behind.
            double closestX = (look.x >= 0 ? tx1 : tx0) - pos.x;
            double closestY = (look.y >= 0 ? ty1 : ty0) - pos.y;
            double closestZ = (look.z >= 0 ? tz1 : tz0) - pos.z;
            // Cull only when the dot product is below -0.5, which leaves a margin for boxes just
            // behind the camera plane. Only the plain exclusion list applies, since aboard BEs
            // returned above.
            if (closestX * look.x + closestY * look.y + closestZ * look.z < -0.5D) {
                return !lazyExclusion || !CullingExclusions.isExcluded(be.getClass());
            }
        }
        return false;
    }

    private BeRenderCull() {
    }
}
