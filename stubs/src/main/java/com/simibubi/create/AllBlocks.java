// Stand-in for Create's AllBlocks: the blocks the mod tests block states against.
package com.simibubi.create;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.tterrag.registrate.util.entry.BlockEntry;
import net.minecraft.world.level.block.Block;

public class AllBlocks {
    /**
     * This is a plain Block here, where Create's entry holds its own contraption controls block
     * class.
     */
    public static final BlockEntry<Block> CONTRAPTION_CONTROLS = new BlockEntry<>(new Block());
    public static final BlockEntry<FactoryPanelBlock> FACTORY_GAUGE = new BlockEntry<>(new FactoryPanelBlock());
    public static final BlockEntry<ItemVaultBlock> ITEM_VAULT = new BlockEntry<>(new ItemVaultBlock());
    public static final BlockEntry<PackagerLinkBlock> STOCK_LINK = new BlockEntry<>(new PackagerLinkBlock());
}
