/*
 * Versions each Sophisticated inventory handler through the CtcVersioned interface. Every hooked
 * state change calls bump, which raises this handler's counter and the global Sophisticated scan
 * epoch together. Changes can therefore be detected per handler or across all handlers. Setters,
 * resizes, init, slot-filter changes and NBT loading bump at both HEAD and RETURN. Insert and
 * extract bump only at RETURN, and only when not simulated. @Pseudo and require = 0 keep the mixin
 * from failing when the target class or some of these methods are absent.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.CtcVersioned;
import com.example.createtickcontroller.util.PackagerScanEpoch;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a version counter on Sophisticated inventory handlers, bumped on every
 * non-simulated change, and bumps the global Sophisticated scan epoch along with it.
 */
@Pseudo
@Mixin(
    targets = "net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler",
    remap = false)
public abstract class SophisticatedInventoryVersionMixin implements CtcVersioned {

    /**
     * Starts at 0 and only increments. AtomicLong keeps concurrent bumps from being lost.
     */
    @Unique
    private final AtomicLong createTickController$ver = new AtomicLong();

    @Override
    public long createTickController$version() {
        AtomicLong v = this.createTickController$ver;
        // The field is null only when read before its initializer has run, for example from the
        // target's own constructor. Such reads report 0.
        return v == null ? 0L : v.get();
    }

    @Override
    public void createTickController$bump() {
        AtomicLong v = this.createTickController$ver;
        // The null guard skips only the local counter; the global epoch still advances.
        if (v != null) v.incrementAndGet();
        // Also bump the global epoch shared by all Sophisticated inventories.
        PackagerScanEpoch.bumpSophisticated();
    }

    /**
     * Hooks at both HEAD and RETURN bump twice per call, so one onContentsChanged raises the
     * version by 2. Any hooked method it calls adds more bumps on top.
     */
    @Inject(method = "onContentsChanged(I)V",
        at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void createTickController$changed(int slot, CallbackInfo ci) {
        this.createTickController$bump();
    }

    @Inject(method = {"onInit()V", "onSlotFilterChanged(I)V"},
        at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void createTickController$recomputed(CallbackInfo ci) {
        this.createTickController$bump();
    }

    @Inject(method = "setStackInSlot(ILnet/minecraft/world/item/ItemStack;)V",
        at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void createTickController$set(int slot, ItemStack stack, CallbackInfo ci) {
        this.createTickController$bump();
    }

    @Inject(method = "setSlotStack(ILnet/minecraft/world/item/ItemStack;)V",
        at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void createTickController$setSlot(int slot, ItemStack stack, CallbackInfo ci) {
        this.createTickController$bump();
    }

    @Inject(method = {"setSize(I)V", "changeSlots(I)V"},
        at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void createTickController$resize(int size, CallbackInfo ci) {
        this.createTickController$bump();
    }

    /**
     * Deserializing bumps without condition. Nothing here compares the old contents with the new
     * ones.
     */
    @Inject(method = "deserializeNBT(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)V",
        at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void createTickController$load(HolderLookup.Provider provider, CompoundTag tag,
                                           CallbackInfo ci) {
        this.createTickController$bump();
    }

    /**
     * Hooked at RETURN only, and the returned stack is not checked. So a non-simulated insert into
     * a full slot, which moves nothing, still raises the version by 1.
     */
    @Inject(method = "insertItem(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;",
        at = @At("RETURN"), require = 0)
    private void createTickController$insert(int slot, ItemStack stack, boolean simulate,
                                             CallbackInfoReturnable<ItemStack> cir) {
        if (!simulate) this.createTickController$bump();
    }

    @Inject(method = "insertItemOnlyToSlot(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;",
        at = @At("RETURN"), require = 0)
    private void createTickController$insertOnly(int slot, ItemStack stack, boolean simulate,
                                                 CallbackInfoReturnable<ItemStack> cir) {
        if (!simulate) this.createTickController$bump();
    }

    @Inject(method = "insertItem(Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;",
        at = @At("RETURN"), require = 0)
    private void createTickController$insertAny(ItemStack stack, boolean simulate,
                                                CallbackInfoReturnable<ItemStack> cir) {
        if (!simulate) this.createTickController$bump();
    }

    /**
     * Extraction follows the same rule as insertion: one bump per non-simulated call and none for
     * simulated probes. Repeated simulated extracts leave the version unchanged.
     */
    @Inject(method = "extractItem(IIZ)Lnet/minecraft/world/item/ItemStack;",
        at = @At("RETURN"), require = 0)
    private void createTickController$extract(int slot, int amount, boolean simulate,
                                              CallbackInfoReturnable<ItemStack> cir) {
        if (!simulate) this.createTickController$bump();
    }

    /**
     * Both extractItem and extractItemInternal are hooked. If one calls the other, a single
     * extraction bumps more than once.
     */
    @Inject(method = "extractItemInternal(IIZ)Lnet/minecraft/world/item/ItemStack;",
        at = @At("RETURN"), require = 0)
    private void createTickController$extractInternal(int slot, int amount, boolean simulate,
                                                      CallbackInfoReturnable<ItemStack> cir) {
        if (!simulate) this.createTickController$bump();
    }

    @Inject(method = "extractItem(Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;",
        at = @At("RETURN"), require = 0)
    private void createTickController$extractAny(ItemStack stack, boolean simulate,
                                                 CallbackInfoReturnable<ItemStack> cir) {
        if (!simulate) this.createTickController$bump();
    }
}
