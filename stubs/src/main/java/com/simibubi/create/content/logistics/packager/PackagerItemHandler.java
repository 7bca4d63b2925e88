// Stand-in for Create's PackagerItemHandler: the packager's own item handler (its held box).
package com.simibubi.create.content.logistics.packager;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class PackagerItemHandler implements IItemHandlerModifiable {
    private final PackagerBlockEntity blockEntity;

    public PackagerItemHandler(PackagerBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return blockEntity.heldBox;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        blockEntity.heldBox = stack;
    }

    /**
     * Insert, extract and isItemValid refuse everything here, while Create's handler accepts
     * packages and hands out the held box.
     */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return false;
    }
}
