// Stand-in for Create's FactoryPanelSupportBehaviour: a block that gauges can link to.
package com.simibubi.create.content.logistics.factoryBoard;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class FactoryPanelSupportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FactoryPanelSupportBehaviour> TYPE = new BehaviourType<>();

    private final boolean output;

    public FactoryPanelSupportBehaviour(SmartBlockEntity be, boolean output) {
        super(be);
        this.output = output;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /**
     * Returns the fixed constructor flag here, while Create's behaviour asks a supplier on each
     * call.
     */
    public boolean isOutput() {
        return output;
    }
}
