// Stand-in for Create's StockTickerBlockEntity: a stock ticker and its network link.
package com.simibubi.create.content.logistics.stockTicker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StockTickerBlockEntity extends StockCheckingBlockEntity {
    public StockTickerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
