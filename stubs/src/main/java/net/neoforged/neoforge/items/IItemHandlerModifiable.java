// Stand-in for NeoForge's IItemHandlerModifiable: an item inventory whose slots can be set directly.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    default void setStackInSlot(int slot, ItemStack stack) {}
}
