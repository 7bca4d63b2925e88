// Stand-in for Create's DeployerBlockEntity: a deployer, its hand pose and reach.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DeployerBlockEntity extends KineticBlockEntity {
    protected ItemStack heldItem = ItemStack.EMPTY;
    protected float reach;
    protected float prevReach;
    protected boolean punching;

    public DeployerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Null unless punching; Create gives holding or pointing hand models.
     */
    public PartialModel getHandPose() {
        return punching ? AllPartialModels.DEPLOYER_HAND_PUNCHING : null;
    }

    public float getHandOffset(float partialTicks) {
        return prevReach + (reach - prevReach) * partialTicks;
    }
}
