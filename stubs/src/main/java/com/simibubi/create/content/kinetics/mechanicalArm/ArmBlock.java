// Stand-in for Create's ArmBlock: the mechanical arm block (floor or ceiling).
package com.simibubi.create.content.kinetics.mechanicalArm;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ArmBlock extends KineticBlock {
    public static final BooleanProperty CEILING = BooleanProperty.create("ceiling");
}
