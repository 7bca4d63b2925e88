/*
 * Keeps plotsInside up to date from the server tick; the border hooks read this flag to skip
 * Sable's world-border handlers. Every REGION_REFRESH_TICKS ticks, serverTick rebuilds each
 * level's bounding box of plot centres into REGIONS. On every tick it tests each box, widened by
 * MARGIN, against that level's current border. The flag turns true only when at least one level
 * has plots and every such box fits. A disabled config flag, a missing Sable or any thrown error
 * forces it false.
 */
package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/**
 * The {@code sableBorderFastPath} check: is Sable's plot region wholly inside the vanilla world
 * border, with a 512-block margin, in every level that has plots?
 *
 * The plot region of each level (the span of its sub-levels' plot centres) is refreshed once a
 * second; the border itself is compared every tick, so a shrinking border turns the fast path off
 * on the very tick it crosses the region. Without Sable, or with the flag off, it stays off.
 */
public final class SableBorderCompat {

    /** Blocks kept between the plot region and the border. */
    private static final int MARGIN = 512;
    /**
     * Refresh period of the plot regions, in ticks.
     */
    private static final int REGION_REFRESH_TICKS = 20;

    /**
     * True while Sable's world-border handlers are not needed (every plot inside the border):
     * the border hooks may then skip them. Any doubt leaves it false (handlers active).
     */
    public static volatile boolean plotsInside = false;

    /** Per level: {minX, minZ, maxX, maxZ} of the plot centres. */
    private static final Map<ResourceKey<Level>, int[]> REGIONS = new HashMap<>();
    /**
     * Counts down to the next refresh. Starting at 0 makes the first enabled tick refresh at once.
     */
    private static int untilRefresh = 0;

    private SableBorderCompat() {}

    public static void serverTick(MinecraftServer server) {
        // Checked every tick, so switching the config flag off drops the fast path on the next
        // tick.
        if (!TickControllerConfig.sableBorderFastPath || !SableCompat.resolve()) {
            set(false);
            return;
        }
        try {
            // After a refresh the counter is 20. Nineteen ticks bring it down to 1, and the
            // twentieth tick takes it to 0 and refreshes, so a refresh happens every 20 ticks.
            if (--untilRefresh <= 0) {
                untilRefresh = REGION_REFRESH_TICKS;
                refreshRegions(server);
            }
            // With no level holding plots there is nothing to prove inside, so the flag stays off.
            boolean inside = !REGIONS.isEmpty();
            for (ServerLevel level : server.getAllLevels()) {
                int[] r = REGIONS.get(level.dimension());
                // A level without plots places no constraint on the result.
                if (r == null) continue;
                WorldBorder b = level.getWorldBorder();
                // Each side must keep MARGIN blocks of room. A plot minX of 1000 needs a border
                // minX of at most 488, and a plot maxX of 1000 needs a border maxX of at least
                // 1512.
                if (r[0] - MARGIN < b.getMinX() || r[2] + MARGIN > b.getMaxX()
                        || r[1] - MARGIN < b.getMinZ() || r[3] + MARGIN > b.getMaxZ()) {
                    inside = false;
                    break;
                }
            }
            set(inside);
        } catch (Throwable t) {
            set(false);
            // A failure here turns off every Sable path, not just the fast path.
            SableCompat.disable(t);
        }
    }

    private static void refreshRegions(MinecraftServer server) throws Throwable {
        // Rebuilt from scratch, so a level that has lost all its sub-levels drops out of REGIONS.
        REGIONS.clear();
        for (ServerLevel level : server.getAllLevels()) {
            int[] r = null;
            for (Object sub : SableCompat.subLevels(level)) {
                BlockPos c = SableCompat.plotCenter(sub);
                if (c == null) continue;
                // The first centre seeds all four bounds; the min/max lines below then leave them
                // unchanged for that centre.
                if (r == null) r = new int[]{c.getX(), c.getZ(), c.getX(), c.getZ()};
                r[0] = Math.min(r[0], c.getX());
                r[1] = Math.min(r[1], c.getZ());
                r[2] = Math.max(r[2], c.getX());
                r[3] = Math.max(r[3], c.getZ());
            }
            if (r != null) REGIONS.put(level.dimension(), r);
        }
    }

    /**
     * Logs only when the value changes, so the steady state writes nothing each tick.
     */
    private static void set(boolean inside) {
        if (inside == plotsInside) return;
        plotsInside = inside;
        CreateTickController.LOGGER.info("[CTC] Sable border fast path {}", inside
                ? "on: every plot is inside the world border"
                : "off: Sable's border handlers active");
    }
}
