// Stand-in for Create's MechanicalCrafterBlockEntity: a crafter, its phase, items and countdown.
package com.simibubi.create.content.kinetics.crafter;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.item.SmartInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalCrafterBlockEntity extends KineticBlockEntity {
    enum Phase {
        IDLE, ACCEPTING, ASSEMBLING, EXPORTING, WAITING, CRAFTING, INSERTING
    }

    protected Phase phase = Phase.IDLE;
    protected boolean covered;
    protected RecipeGridHandler.GroupedItems groupedItems = new RecipeGridHandler.GroupedItems();
    protected SmartInventory inventory = new SmartInventory(1);

    public MechanicalCrafterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SmartInventory getInventory() {
        return inventory;
    }

    /**
     * At least 1 even at speed 0; Create returns 0 then.
     */
    public int getCountDownSpeed() {
        return Math.max(1, (int) Math.abs(getSpeed()));
    }
}
