// Stand-in for Create's EjectorBlockEntity: a weighted ejector, a target of the mod's tick hooks.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class EjectorBlockEntity extends KineticBlockEntity {
    public EjectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
