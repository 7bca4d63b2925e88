// Stand-in for Create's TransportedItemStack: an item moving on a belt or held by a depot.
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class TransportedItemStack {
    public ItemStack stack;
    public float beltPosition;
    public float sideOffset;
    public int angle;
    public Direction insertedFrom = Direction.UP;
    public boolean locked;
    public float prevBeltPosition;
    public float prevSideOffset;
    public int processingTime;

    /**
     * Leaves angle at 0; Create picks a random angle.
     */
    public TransportedItemStack(ItemStack stack) {
        this.stack = stack;
    }
}
