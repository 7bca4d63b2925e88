// Stand-in for Create's MechanicalCrafterBlock: a crafter, its pointing and its target.
package com.simibubi.create.content.kinetics.crafter;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import net.createmod.catnip.math.Pointing;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class MechanicalCrafterBlock extends HorizontalKineticBlock {
    public static final EnumProperty<Pointing> POINTING = EnumProperty.create("pointing", Pointing.class);

    /**
     * Ignores POINTING, unlike Create.
     */
    public static Direction getTargetDirection(BlockState state) {
        return state.getValue(HORIZONTAL_FACING);
    }

    /**
     * Only checks for a crafter entity; Create also compares facings.
     */
    public static boolean isValidTarget(Level level, BlockPos targetPos, BlockState crafterState) {
        return level.getBlockEntity(targetPos) instanceof MechanicalCrafterBlockEntity;
    }
}
