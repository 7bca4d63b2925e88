/*
 * Runs one whole profiling window in forced mode. The first serverTick opens it. Tickers
 * registered for the current epoch are folded into type, chunk and position snapshots when the
 * 100th tick closes the window. Clearing forcedMode ends profiling and empties the snapshots.
 */
package com.example.createtickcontroller.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

class TickProfilerTest {
    /**
     * A minimal block entity with only a position and a level; its simple class name becomes the
     * type key Mill.
     */
    static class Mill extends BlockEntity {
        Mill(Level level, int x, int z) {
            super(null, new BlockPos(x, 64, z), null);
            setLevel(level);
        }
    }

    /**
     * Implements Ticker with fixed counters, and the record's component names supply the accessors
     * the interface declares.
     */
    record T(long ctc$profNanos, int ctc$profTicks, long ctc$profMainNanos, int ctc$profMainTicks,
             int ctc$profEpoch, BlockEntity ctc$profBlockEntity) implements TickProfiler.Ticker {}

    @Test
    void publishesAWindowFromRegisteredTickers() {
        TickProfiler.clear();
        TickProfiler.forcedMode = true;
        try {
            TickProfiler.serverTick(); // opens the window
            assertTrue(TickProfiler.isActive());
            ServerLevel level = new ServerLevel(null, Level.OVERWORLD);
            int ep = TickProfiler.epoch;
            BlockEntity a = new Mill(level, 1, 1), b = new Mill(level, -1, 20), c = new Mill(level, 40, 40);
            TickProfiler.register(new T(3000, 3, 2000, 2, ep, a), a, ep);
            TickProfiler.register(new T(1000, 1, 0, 0, ep, b), b, ep);
            TickProfiler.register(new T(5000, 0, 0, 0, ep, c), c, ep); // not ticked in the window
            TickProfiler.register(new T(5000, 5, 0, 0, ep - 1, c), c, ep); // an older window's entry
            for (int i = 0; i < 98; i++) TickProfiler.serverTick();
            assertEquals(List.of(), TickProfiler.typeSnapshot);
            TickProfiler.serverTick(); // the 100th tick closes the window
            // Only a and b count. c's entry for this epoch has zero ticks, and its other entry
            // carries epoch ep - 1. Summed, that gives 3000 + 1000 = 4000 ns, 3 + 1 = 4 ticks, and
            // main-thread values of 2000 ns and 2 ticks.
            assertEquals(List.of(new TickProfiler.TypeSnap("Mill", 4000, 4, 2000, 2, 1)), TickProfiler.typeSnapshot);
            String dim = level.dimension().location().toString();
            // The chunk is the block coordinate shifted right by 4. Block (1, 1) falls in chunk
            // (0, 0) and block (-1, 20) in chunk (-1, 1).
            assertEquals(Set.of(new TickProfiler.ChunkSnap(dim, 0, 0, 3000, 1, 2000),
                    new TickProfiler.ChunkSnap(dim, -1, 1, 1000, 1, 0)), Set.copyOf(TickProfiler.chunkSnapshot));
            assertEquals(2, TickProfiler.posSnapshot.size());
            TickProfiler.forcedMode = false;
            TickProfiler.serverTick();
            assertFalse(TickProfiler.isActive());
            assertEquals(List.of(), TickProfiler.typeSnapshot);
        } finally {
            TickProfiler.forcedMode = null;
            TickProfiler.clear();
        }
    }
}
