// Stand-in for NeoForge's ItemStackHandler: a plain array-backed item inventory.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected ItemStack[] stacks;

    public ItemStackHandler() { this(1); }

    public ItemStackHandler(int size) { stacks = new ItemStack[size]; java.util.Arrays.fill(stacks, ItemStack.EMPTY); }

    public int getSlots() { return stacks.length; }

    public ItemStack getStackInSlot(int slot) { return stacks[slot]; }

    public void setStackInSlot(int slot, ItemStack stack) { stacks[slot] = stack; }

    /**
     * Inserts nothing here, and extractItem always returns EMPTY, while NeoForge's handler moves
     * items within slot limits.
     */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }

    public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }

    public int getSlotLimit(int slot) { return 64; }

    public boolean isItemValid(int slot, ItemStack stack) { return true; }
}
