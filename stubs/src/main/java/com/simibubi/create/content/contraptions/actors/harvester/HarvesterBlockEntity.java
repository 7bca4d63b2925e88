// Stand-in for Create's HarvesterBlockEntity: a harvester and its blade animation speed.
package com.simibubi.create.content.contraptions.actors.harvester;

import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HarvesterBlockEntity extends SyncedBlockEntity {
    private float animatedSpeed;

    public HarvesterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getAnimatedSpeed() {
        return animatedSpeed;
    }

    public void setAnimatedSpeed(float speed) {
        this.animatedSpeed = speed;
    }
}
