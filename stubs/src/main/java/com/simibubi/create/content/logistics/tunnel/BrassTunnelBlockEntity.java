// Stand-in for Create's BrassTunnelBlockEntity: a brass tunnel, tested by the tick gate.
package com.simibubi.create.content.logistics.tunnel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BrassTunnelBlockEntity extends BeltTunnelBlockEntity {
    public BrassTunnelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
