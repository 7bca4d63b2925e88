package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.CullingExclusions;
import com.example.createtickcontroller.config.TickControllerClientConfig;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Shared helpers for the item visuals: the client tick clock and the
 * render-range gate. */
public final class FlwItemVisuals {
    /**
     * In blocks. inRenderRange squares it, so 64 gives a limit of 4096 before any config cap.
     */
    public static final int DEFAULT_VIEW_DISTANCE = 64;

    private FlwItemVisuals() {}

    /** The client animation tick counter. */
    public static int clientTicks() {
        return AnimationTickHolder.getTicks();
    }

    /** Whether the block centre of {@code pos} is within {@code viewDistance}
     * of the camera, further capped by the configured culling distances. */
    public static boolean inRenderRange(Level level, BlockPos pos, Vec3 cameraPos, boolean inSubLevel, int viewDistance) {
        return inRenderRange(level, pos, cameraPos, inSubLevel, viewDistance, null);
    }

    /** As the short form; a {@code beClass} excluded from culling is not capped
     * by {@link TickControllerClientConfig#beRenderDistanceSq}, while
     * {@code null} always applies that cap. */
    public static boolean inRenderRange(Level level, BlockPos pos, Vec3 cameraPos,
                                        boolean inSubLevel, int viewDistance, Class<?> beClass) {
        // The cast to double comes before the multiply, so large distances cannot overflow int.
        // The comparison stays squared to avoid a square root.
        double limit = (double) viewDistance * viewDistance;
        // Sub-level blocks take only the Sable cap. The block-entity cap and culling exclusions
        // never apply to them.
        if (inSubLevel) {
            if (TickControllerClientConfig.sableRenderCullingActive) limit = Math.min(limit, TickControllerClientConfig.sableRenderDistanceSq);
        } else if (TickControllerClientConfig.beRenderCullingActive && (beClass == null || !CullingExclusions.isExcluded(beClass))) {
            limit = Math.min(limit, TickControllerClientConfig.beRenderDistanceSq);
        }
        // Measures to the block centre. For example, pos (10, 64, -3) gives (10.5, 64.5, -2.5).
        double fx = pos.getX() + 0.5, fy = pos.getY() + 0.5, fz = pos.getZ() + 0.5;
        // Sub-level blocks measure through Sable's sub-level-aware distance.
        double distSq = inSubLevel
                ? FlwSable.distSq(level, cameraPos.x, cameraPos.y, cameraPos.z, fx, fy, fz)
                : cameraPos.distanceToSqr(fx, fy, fz);
        // Strict less-than, so a block exactly at the limit is out of range.
        return distSq < limit;
    }
}
