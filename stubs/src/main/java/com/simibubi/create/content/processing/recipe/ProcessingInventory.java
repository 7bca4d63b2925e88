// Stand-in for Create's ProcessingInventory: a saw's or millstone's items in processing.
package com.simibubi.create.content.processing.recipe;

import net.neoforged.neoforge.items.ItemStackHandler;

public class ProcessingInventory extends ItemStackHandler {
    public float remainingTime;
    public float recipeDuration;
    public boolean appliedRecipe;

    public ProcessingInventory(int slots) {
        super(slots);
    }

    public boolean isEmpty() {
        for (int i = 0; i < getSlots(); i++) if (!getStackInSlot(i).isEmpty()) return false;
        return true;
    }
}
