// Stand-in for Create's KineticBlock: the base of Create's rotating blocks.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;

public abstract class KineticBlock extends Block {}
