// Stand-in for Minecraft's BlockBehaviour: the shared base of blocks and block states.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        public Block getBlock() { return owner; }

        public boolean is(Block b) { return owner == b; }

        public boolean isAir() { return owner == Blocks.AIR; }

        /**
         * Fixed answers from here down (no block entity, no fluid, always survives, empty
         * collision shape), where Minecraft asks the block.
         */
        public boolean hasBlockEntity() { return false; }

        public FluidState getFluidState() { return FluidState.EMPTY; }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return true; }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }
    }
}
