// Stand-in for Create's StickerBlockEntity: a sticker, tested by the tick gate.
package com.simibubi.create.content.contraptions.chassis;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StickerBlockEntity extends SmartBlockEntity {
    public StickerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
