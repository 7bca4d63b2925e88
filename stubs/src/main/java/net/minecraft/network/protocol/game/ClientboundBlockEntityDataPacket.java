// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: block-entity data sent to a client, by position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

/**
 * Holds only the position, unlike Minecraft's packet, which also carries the block-entity type and
 * its tag.
 */
public class ClientboundBlockEntityDataPacket {
    private final BlockPos pos;

    public ClientboundBlockEntityDataPacket(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }
}
