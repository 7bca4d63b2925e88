// Stand-in for Create's DepotBehaviour: the item held on a depot and the items arriving.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.items.ItemStackHandler;

public class DepotBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<DepotBehaviour> TYPE = new BehaviourType<>();

    TransportedItemStack heldItem;
    List<TransportedItemStack> incoming = new ArrayList<>();
    ItemStackHandler processingOutputBuffer = new ItemStackHandler(8);

    public DepotBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
