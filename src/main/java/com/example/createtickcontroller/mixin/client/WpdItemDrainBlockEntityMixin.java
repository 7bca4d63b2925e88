/*
 * Adds a one-entry cache to the item drain block entity for the renderer's emptyItem result. The
 * renderer mixin first calls drainCachedEmptying with the current stack and game time; on a null
 * answer it computes the result and calls drainStoreEmptying, which records the stack instance,
 * its item, its count and the time alongside it. drainProcessingTicks exposes the shadowed
 * processingTicks so the renderer can decide whether to look up at all.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ItemDrainRenderCache;

import net.createmod.catnip.data.Pair;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Guarda na BE do dreno o último resultado de {@code GenericItemEmptying.emptyItem} calculado pelo
 * {@code ItemDrainRenderer}, para reaproveitá-lo entre frames.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity", remap = false)
public abstract class WpdItemDrainBlockEntityMixin implements ItemDrainRenderCache {

    @Shadow
    protected int processingTicks;

    /**
     * Item and count are stored apart from the stack reference because the same ItemStack object
     * can be changed in place; comparing them catches such changes even when the instance matches.
     */
    @Unique
    private ItemStack createTickController$drainStack;
    @Unique
    private Item createTickController$drainItem;
    @Unique
    private int createTickController$drainCount;
    @Unique
    private long createTickController$drainTime;
    @Unique
    private net.createmod.catnip.data.Pair<net.neoforged.neoforge.fluids.FluidStack, ItemStack> createTickController$drainResult;

    @Override
    public int createTickController$drainProcessingTicks() {
        return this.processingTicks;
    }

    @Override
    public Pair<FluidStack, ItemStack> createTickController$drainCachedEmptying(ItemStack stack, long gameTime) {
        Pair<FluidStack, ItemStack> r = this.createTickController$drainResult;
        // Chave: mesma instância de stack, mesmo item e mesma contagem
        if (r == null || stack != this.createTickController$drainStack || stack.getItem() != this.createTickController$drainItem
                || stack.getCount() != this.createTickController$drainCount) {
            return null;
        }
        // Example: stored at game time 100, a lookup at 119 gives age 19 and hits, while one at
        // 120 gives age 20 and misses; a negative age, as when the game time goes backwards, also
        // misses.
        long age = gameTime - this.createTickController$drainTime;
        return (age < 0 || age >= 20) ? null : r; // válido por menos de 20 ticks de jogo
    }

    @Override
    public void createTickController$drainStoreEmptying(ItemStack stack, long gameTime,
                                                      Pair<FluidStack, ItemStack> result) {
        this.createTickController$drainStack = stack;
        this.createTickController$drainItem = stack.getItem();
        this.createTickController$drainCount = stack.getCount();
        this.createTickController$drainTime = gameTime;
        this.createTickController$drainResult = result;
    }
}
