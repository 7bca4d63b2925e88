package com.example.createtickcontroller.client;

import net.createmod.catnip.data.Pair;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Duck interface caching the item drain's fluid emptying result for rendering. */
public interface ItemDrainRenderCache {
    /**
     * This is a read-only accessor. The interface has no setter for the processing ticks.
     */
    int createTickController$drainProcessingTicks();

    /** Returns the cached emptying result for the given stack and key, or null if none is cached. */
    Pair<FluidStack, ItemStack> createTickController$drainCachedEmptying(ItemStack self, long contentHash);

    /** Stores an emptying result for the given stack and key. */
    void createTickController$drainStoreEmptying(ItemStack self, long contentHash, Pair<FluidStack, ItemStack> derived);
}
