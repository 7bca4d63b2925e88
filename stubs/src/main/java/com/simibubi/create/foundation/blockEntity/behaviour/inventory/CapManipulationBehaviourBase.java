// Stand-in for Create's CapManipulationBehaviourBase: a behaviour reaching a neighbour's capability.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.createmod.catnip.math.BlockFace;

public abstract class CapManipulationBehaviourBase<T, S extends CapManipulationBehaviourBase<?, ?>> extends BlockEntityBehaviour {
    protected BlockFace target;
    /**
     * Set only by a subclass here; Create's class looks it up on the target block.
     */
    protected T targetCapability;
    protected boolean simulateNext;

    public CapManipulationBehaviourBase(SmartBlockEntity be) {
        super(be);
    }

    public BlockFace getTarget() {
        return target;
    }

    public boolean hasInventory() {
        return targetCapability != null;
    }

    public T getInventory() {
        return targetCapability;
    }
}
