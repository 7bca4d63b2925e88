// Stand-in for Create's ItemVaultBlock: the item vault block.
package com.simibubi.create.content.logistics.vault;

import net.minecraft.world.level.block.Block;

public class ItemVaultBlock extends Block {}
