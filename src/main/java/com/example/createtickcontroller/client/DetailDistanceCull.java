package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Distance gate for render detail. Create moving-piece detail is hidden past the configured
 * distance, and sign text is hidden past the configured sign text distance.
 *
 * <p>The squared camera distance of the current block entity is computed at most once between
 * {@link #begin} and {@link #end}. The {@code current} field is not thread-safe and begin/end are
 * not re-entrant.
 */
public final class DetailDistanceCull {

    // glowing sign text is never hidden closer than this
    private static final int GLOW_OUTLINE_DISTANCE = 16;

    private static BlockEntity current;
    /**
     * NaN marks "not computed yet". A negative value is a real result meaning undeterminable, so
     * it cannot serve as the marker.
     */
    private static double currentDistSq = Double.NaN; // NaN = not yet queried this BE

    private DetailDistanceCull() {
    }

    /** Arms the per-BE distance query; MUST be paired with {@link #end()}. */
    public static void begin(BlockEntity blockEntity) {
        // The cached distance is reset even when the same BE begins again, so each begin/end pair
        // measures afresh.
        current = blockEntity;
        currentDistSq = Double.NaN;
    }

    public static void end() {
        current = null;
    }

    /** True if the current BE is beyond the Create detail distance. */
    public static boolean createDetailHidden() {
        int distance = TickControllerClientConfig.createDetailDistance;
        // A distance of zero or less disables the gate.
        if (distance <= 0 || current == null) {
            return false;
        }
        return beyond(distance);
    }

    /** Same as {@link #createDetailHidden()}, only for the current BE. */
    public static boolean createDetailHidden(BlockEntity blockEntity) {
        // Identity comparison: a different instance at the same position is never hidden here.
        return blockEntity != null && blockEntity == current && createDetailHidden();
    }

    /**
     * Like {@link #createDetailHidden(BlockEntity)}, but measures from the given position instead of
     * the block center. Not cached.
     */
    public static boolean createDetailHiddenAt(BlockEntity blockEntity, Vec3 origin) {
        int distance = TickControllerClientConfig.createDetailDistance;
        if (distance <= 0 || blockEntity == null || blockEntity != current || origin == null) {
            return false;
        }
        double distSq = computeDistSq(blockEntity, origin.x, origin.y, origin.z);
        // Strictly greater: with distance 64 the limit is 4096, so a point exactly 64 blocks away
        // still draws. A negative result never hides.
        return distSq >= 0.0 && distSq > ((double) distance * distance);
    }

    /**
     * Sign text gate. Only applies when {@code pos} is the current BE's position. Glowing text
     * keeps drawing at least up to GLOW_OUTLINE_DISTANCE.
     */
    public static boolean signTextHidden(BlockPos pos, boolean glowing) {
        int distance = TickControllerClientConfig.signTextDistance;
        BlockEntity be = current;
        if (distance <= 0 || be == null || pos == null) {
            return false;
        }
        BlockPos bePos = be.getBlockPos();
        // An identity check first, then equals, since the caller may pass a different instance for
        // the same position.
        if (bePos != pos && !bePos.equals(pos)) {
            return false;
        }
        // e.g. a configured 8 becomes 16 for glowing text, while 32 stays 32.
        if (glowing && distance < GLOW_OUTLINE_DISTANCE) {
            distance = GLOW_OUTLINE_DISTANCE;
        }
        return beyond(distance);
    }

    private static boolean beyond(int distance) {
        double distSq = currentDistSq;
        // NaN is the only value unequal to itself.
        if (distSq != distSq) { // NaN sentinel: first query of this BE
            distSq = computeDistSq(current);
            currentDistSq = distSq;
        }
        // One cached measurement serves both the Create detail gate and the sign gate for the same
        // BE; only the threshold differs.
        return distSq >= 0.0 && distSq > ((double) distance * distance);
    }

    private static double computeDistSq(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        // Measured from the block center, e.g. block (2, 64, -3) is measured from (2.5, 64.5,
        // -2.5).
        return computeDistSq(be, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** Squared camera distance; negative = undeterminable, so nothing is culled. */
    private static double computeDistSq(BlockEntity be, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        Level level = be.getLevel();
        // BEs of another level, or with no level, are never hidden.
        if (level == null || level != mc.level) {
            return -1.0;
        }
        Camera camera = mc.gameRenderer.getMainCamera();
        if (camera == null || !camera.isInitialized()) {
            return -1.0;
        }
        // while scoping in first person, nothing is culled
        if (mc.player != null && mc.player.isScoping() && mc.options.getCameraType().isFirstPerson()) {
            return -1.0;
        }
        Vec3 cam = camera.getPosition();
        BlockPos pos = be.getBlockPos();
        // BEs inside a Sable sub-level are measured through the compat projection
        if (SableClientCompat.present() && SableClientCompat.isInSubLevel(level, pos, level.getGameTime())) {
            // The sub-level test uses the BE's block position, while the distance uses the given
            // point.
            return SableClientCompat.projectedDistSq(level, x, y, z, cam.x, cam.y, cam.z);
        }
        double dx = cam.x - x;
        double dy = cam.y - y;
        double dz = cam.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
