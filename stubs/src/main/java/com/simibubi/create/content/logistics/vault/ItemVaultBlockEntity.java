// Stand-in for Create's ItemVaultBlockEntity: an item vault part and its controller.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ItemVaultBlockEntity extends SmartBlockEntity {
    protected BlockPos controller;

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getController() {
        return controller == null ? worldPosition : controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
    }
}
