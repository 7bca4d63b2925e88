// Stand-in for Create's ValueBoxTransform: places a filter slot on a block face.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ValueBoxTransform {
    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
        return true;
    }

    /**
     * Leaves the pose stack unmoved in this stub, unlike Create's, which moves it to the slot's
     * position.
     */
    public void transform(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
    }

    public abstract static class Sided extends ValueBoxTransform {
        protected Direction direction = Direction.UP;

        public Sided fromSide(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Direction getSide() {
            return direction;
        }
    }
}
