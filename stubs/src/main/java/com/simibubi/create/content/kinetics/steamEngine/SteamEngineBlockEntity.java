// Stand-in for Create's SteamEngineBlockEntity: a steam engine, a target of the mod's tick hooks.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SteamEngineBlockEntity extends SmartBlockEntity {
    public SteamEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
