// Stand-in for Registrate's BlockEntry: a registered block.
package com.tterrag.registrate.util.entry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntry<T extends Block> extends RegistryEntry<Block, T> {
    public BlockEntry(T block) {
        super(block);
    }

    public boolean has(BlockState state) {
        return state != null && state.getBlock() == get();
    }
}
