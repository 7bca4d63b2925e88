/*
 * After an IndirectInstancer finishes its constructor, swaps its validityChanged and
 * contentsChanged AtomicBitSet fields for fresh FlwDirtyBitSet instances. The assignment requires
 * FlwDirtyBitSet to be an AtomicBitSet subtype.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwDirtyBitSet;

import dev.engine_room.flywheel.backend.util.AtomicBitSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replaces the instancer's change-tracking bit sets with FlwDirtyBitSet after construction.
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.indirect.IndirectInstancer", remap = false)
public abstract class FlwIndirectInstancerDirtyMixin {

    @Shadow @Final @Mutable private AtomicBitSet validityChanged;
    @Shadow @Final @Mutable private AtomicBitSet contentsChanged;

    @Inject(method = "<init>(Ldev/engine_room/flywheel/backend/engine/InstancerKey;"
            + "Ldev/engine_room/flywheel/backend/engine/AbstractInstancer$Recreate;)V",
            at = @At("TAIL"), require = 0)
    private void ctc$installDirtyFlags(CallbackInfo ci) {
        // Because the injection is at TAIL, the constructor's own sets are built first and then
        // discarded, so any bits set in them during construction are lost.
        validityChanged = new FlwDirtyBitSet();
        contentsChanged = new FlwDirtyBitSet();
    }
}
