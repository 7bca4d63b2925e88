// Stand-in for Create's LecternControllerBlockEntity: a lectern controller, tested by the tick gate.
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LecternControllerBlockEntity extends SmartBlockEntity {
    public LecternControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
