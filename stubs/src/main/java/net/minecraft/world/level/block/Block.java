// Stand-in for Minecraft's Block: a block type.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private BlockState defaultState;

    public Block() {}

    public BlockState defaultBlockState() {
        if (defaultState == null) defaultState = new BlockState(this);
        return defaultState;
    }

    /**
     * Null here, where Minecraft gives the block's item, or Items.AIR when it has none.
     */
    @Override
    public Item asItem() { return null; }

    public String getDescriptionId() { return "block." + BuiltInRegistries.BLOCK.getKey(this); }
}
