// Stand-in for Create's InvManipulationBehaviour: the inventory a packager or funnel works on.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import net.createmod.catnip.math.BlockFace;
import net.neoforged.neoforge.items.IItemHandler;

public class InvManipulationBehaviour extends CapManipulationBehaviourBase<IItemHandler, InvManipulationBehaviour> {
    public static final BehaviourType<InvManipulationBehaviour> TYPE = new BehaviourType<>();

    public InvManipulationBehaviour(SmartBlockEntity be) {
        super(be);
    }

    /**
     * Create's class has no such constructor; it finds the inventory from its target.
     */
    public InvManipulationBehaviour(SmartBlockEntity be, BlockFace target, IItemHandler inventory) {
        super(be);
        this.target = target;
        this.targetCapability = inventory;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
