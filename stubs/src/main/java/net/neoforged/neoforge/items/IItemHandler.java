// Stand-in for NeoForge's IItemHandler: a slotted item inventory (bodies default to an empty inventory so implementors override what they use).
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * NeoForge declares these methods abstract, but here each has an empty-inventory default.
 */
public interface IItemHandler {
    default int getSlots() { return 0; }

    default ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }

    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }

    default ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }

    default int getSlotLimit(int slot) { return 64; }

    default boolean isItemValid(int slot, ItemStack stack) { return true; }
}
