// Stand-in for Create's ArmBlockEntity: a mechanical arm, its phase and joint angles.
package com.simibubi.create.content.kinetics.mechanicalArm;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ArmBlockEntity extends KineticBlockEntity {
    public enum Phase {
        SEARCH_INPUTS, MOVE_TO_INPUT, SEARCH_OUTPUTS, MOVE_TO_OUTPUT, DANCING
    }

    protected Phase phase = Phase.SEARCH_INPUTS;
    protected ItemStack heldItem = ItemStack.EMPTY;
    LerpedFloat baseAngle = LerpedFloat.linear();
    LerpedFloat lowerArmAngle = LerpedFloat.linear();
    LerpedFloat upperArmAngle = LerpedFloat.linear();
    LerpedFloat headAngle = LerpedFloat.linear();

    public ArmBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
