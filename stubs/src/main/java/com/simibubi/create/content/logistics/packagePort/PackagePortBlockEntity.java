// Stand-in for Create's PackagePortBlockEntity: a frogport or postbox, with its address and inventory.
package com.simibubi.create.content.logistics.packagePort;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.item.SmartInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class PackagePortBlockEntity extends SmartBlockEntity {
    public PackagePortTarget target;
    public String addressFilter = "";
    public boolean acceptsPackages = true;
    public SmartInventory inventory = new SmartInventory(18);

    public PackagePortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
