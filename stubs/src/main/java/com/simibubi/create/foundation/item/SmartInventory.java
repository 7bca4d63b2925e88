// Stand-in for Create's SmartInventory: an item handler of a fixed size.
package com.simibubi.create.foundation.item;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class SmartInventory extends ItemStackHandler {
    public SmartInventory(int slots) {
        super(slots);
    }

    public ItemStack getItem(int slot) {
        return getStackInSlot(slot);
    }
}
