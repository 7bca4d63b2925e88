// Stand-in for Minecraft's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block block) { this(block, Map.of()); }

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { super(block, values); }

    /**
     * Builds a new state; Minecraft reuses shared precomputed ones.
     */
    @Override
    protected BlockState withValues(Map<Property<?>, Comparable<?>> values) { return new BlockState(owner, values); }
}
