/*
 * Checks that chunkX and chunkZ undo ChunkPos.asLong, including negative values and coordinates at
 * the world border, where the sign of each packed half matters.
 */
package com.example.createtickcontroller.profiler;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

class WorldSnapshotTest {
    @Test
    void unpacksPackedChunkPositions() {
        int[][] positions = {{0, 0}, {-1, 5}, {1875000, -1875000}, {-7, -1}};
        for (int[] p : positions) {
            long packed = ChunkPos.asLong(p[0], p[1]);
            assertEquals(p[0], WorldSnapshot.chunkX(packed));
            assertEquals(p[1], WorldSnapshot.chunkZ(packed));
        }
    }
}
