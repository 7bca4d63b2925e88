// Stand-in for Create's BeltInventory: the items on a belt, held by its controller.
package com.simibubi.create.content.kinetics.belt.transport;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import java.util.ArrayList;
import java.util.List;

public class BeltInventory {
    final BeltBlockEntity belt;
    private final List<TransportedItemStack> items = new ArrayList<>();
    protected TransportedItemStack lazyClientItem;

    public BeltInventory(BeltBlockEntity belt) {
        this.belt = belt;
    }

    public List<TransportedItemStack> getTransportedItems() {
        return items;
    }

    public TransportedItemStack getLazyClientItem() {
        return lazyClientItem;
    }
}
