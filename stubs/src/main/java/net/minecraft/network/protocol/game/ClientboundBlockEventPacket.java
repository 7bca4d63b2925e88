// Stand-in for Minecraft's ClientboundBlockEventPacket: a block event sent to a client, by position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

public class ClientboundBlockEventPacket {
    private final BlockPos pos;

    public ClientboundBlockEventPacket(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }
}
