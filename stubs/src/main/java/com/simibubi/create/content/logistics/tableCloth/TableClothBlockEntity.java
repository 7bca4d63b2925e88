// Stand-in for Create's TableClothBlockEntity: a table cloth, a shop when it has request data.
package com.simibubi.create.content.logistics.tableCloth;

import com.simibubi.create.content.logistics.redstoneRequester.AutoRequestData;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TableClothBlockEntity extends SmartBlockEntity {
    public AutoRequestData requestData;

    public TableClothBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isShop() {
        return requestData != null;
    }
}
