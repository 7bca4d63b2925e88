// Stand-in for NeoForge's CombinedInvWrapper: several inventories seen as one (slots laid end to end).
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class CombinedInvWrapper implements IItemHandlerModifiable {
    protected final IItemHandlerModifiable[] itemHandler;

    public CombinedInvWrapper(IItemHandlerModifiable... itemHandler) { this.itemHandler = itemHandler; }

    /**
     * Sizes are recomputed on every call here, while NeoForge fixes slot offsets at construction;
     * a negative slot also goes to the first handler here, where NeoForge gives the empty handler.
     */
    private IItemHandlerModifiable handler(int[] slot) {
        for (IItemHandlerModifiable h : itemHandler) {
            if (slot[0] < h.getSlots()) return h;
            slot[0] -= h.getSlots();
        }
        return EmptyItemHandler.INSTANCE;
    }

    public int getSlots() {
        int n = 0;
        for (IItemHandlerModifiable h : itemHandler) n += h.getSlots();
        return n;
    }

    public ItemStack getStackInSlot(int slot) { int[] s = {slot}; return handler(s).getStackInSlot(s[0]); }

    public void setStackInSlot(int slot, ItemStack stack) { int[] s = {slot}; handler(s).setStackInSlot(s[0], stack); }

    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { int[] s = {slot}; return handler(s).insertItem(s[0], stack, simulate); }

    public ItemStack extractItem(int slot, int amount, boolean simulate) { int[] s = {slot}; return handler(s).extractItem(s[0], amount, simulate); }

    public int getSlotLimit(int slot) { int[] s = {slot}; return handler(s).getSlotLimit(s[0]); }

    public boolean isItemValid(int slot, ItemStack stack) { int[] s = {slot}; return handler(s).isItemValid(s[0], stack); }
}
