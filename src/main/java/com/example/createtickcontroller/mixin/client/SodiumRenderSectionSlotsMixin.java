/*
 * Gives each Sodium RenderSection two cached BeSlots references, one culled and one global,
 * exposed through BeSlotHolder. Both are cleared at the head of setInfo and of delete, so any
 * later read returns null until slots are set again. @Pseudo with require = 0 lets the mixin apply
 * without failing when the Sodium class or these methods are absent.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.BeSlotHolder;
import com.example.createtickcontroller.client.BeSlots;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", remap = false)
public abstract class SodiumRenderSectionSlotsMixin implements BeSlotHolder {

    /**
     * Null until set through setBeSlots, and again after every setInfo or delete.
     */
    @Unique private BeSlots createTickController$culledSlots;
    @Unique private BeSlots createTickController$globalSlots;

    @Inject(
        method = "setInfo",
        at = @At("HEAD"),
        require = 0
    )
    private void createTickController$dropSlotsOnInfo(final CallbackInfoReturnable<Boolean> cir) {
        // New section info: the cached slots no longer match it.
        createTickController$culledSlots = null;
        // Cleared before setInfo runs, whatever it then returns.
        createTickController$globalSlots = null;
    }

    @Inject(
        method = "delete",
        at = @At("HEAD"),
        require = 0
    )
    private void createTickController$dropSlotsOnDelete(final CallbackInfo ci) {
        // Section deleted: release the cached slots.
        createTickController$culledSlots = null;
        createTickController$globalSlots = null;
    }

    @Override
    public BeSlots createTickController$beSlots(final boolean global) {
        // The flag picks the field: true reads the global slots, false the culled ones; null when
        // nothing is cached.
        return global ? createTickController$globalSlots : createTickController$culledSlots;
    }

    @Override
    public void createTickController$setBeSlots(final boolean global, final BeSlots slots) {
        if (global) createTickController$globalSlots = slots;
        else createTickController$culledSlots = slots;
    }
}
