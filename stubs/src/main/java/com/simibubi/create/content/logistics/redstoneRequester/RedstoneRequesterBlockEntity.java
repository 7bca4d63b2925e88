// Stand-in for Create's RedstoneRequesterBlockEntity: a redstone requester and its last order.
package com.simibubi.create.content.logistics.redstoneRequester;

import com.simibubi.create.content.logistics.stockTicker.StockCheckingBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneRequesterBlockEntity extends StockCheckingBlockEntity {
    public String encodedTargetAdress = "";
    public boolean lastRequestSucceeded;

    public RedstoneRequesterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
