// Stand-in for Create's VersionedInventoryWrapper: an item handler that counts its changes.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class VersionedInventoryWrapper implements IItemHandlerModifiable {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final IItemHandlerModifiable inventory;
    private final int id = IDS.incrementAndGet();
    private int version;

    public VersionedInventoryWrapper(IItemHandlerModifiable inventory) {
        this.inventory = inventory;
    }

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public void incrementVersion() {
        version++;
    }

    @Override
    public int getSlots() {
        return inventory.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inventory.getStackInSlot(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inventory.setStackInSlot(slot, stack);
        incrementVersion();
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack rest = inventory.insertItem(slot, stack, simulate);
        if (!simulate && rest.getCount() != stack.getCount()) incrementVersion();
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack out = inventory.extractItem(slot, amount, simulate);
        if (!simulate && !out.isEmpty()) incrementVersion();
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return inventory.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return inventory.isItemValid(slot, stack);
    }
}
