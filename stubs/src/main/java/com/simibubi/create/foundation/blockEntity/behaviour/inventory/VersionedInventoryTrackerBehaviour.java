// Stand-in for Create's VersionedInventoryTrackerBehaviour: remembers an inventory's version to skip rescans.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class VersionedInventoryTrackerBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<VersionedInventoryTrackerBehaviour> TYPE = new BehaviourType<>();

    /**
     * Unlike Create's class, no method here reads or sets these.
     */
    private int ignoredId = -1;
    private int ignoredVersion = -1;

    public VersionedInventoryTrackerBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
