// Stand-in for Create's BasinBlockEntity: a basin, its items and fluid level.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.createmod.catnip.animation.LerpedFloat;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BasinBlockEntity extends SmartBlockEntity {
    protected IItemHandlerModifiable itemCapability;
    protected LerpedFloat ingredientRotation = LerpedFloat.linear();
    public float previousFluidUnits;
    public float fluidUnits;

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Blends two plain fields here, while Create sums the units in the basin's fluid tanks.
     */
    public float getTotalFluidUnits(float partialTicks) {
        return previousFluidUnits + (fluidUnits - previousFluidUnits) * partialTicks;
    }
}
