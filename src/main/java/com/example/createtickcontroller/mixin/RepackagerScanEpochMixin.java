/*
 * Advances the packager scan epoch around a repackager's send and unwrap operations, so code that
 * compares epochs sees a change. Each hook runs at both HEAD and RETURN, which bumps twice per
 * call: once before the operation and once after it.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerScanEpoch;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packager.repackager.RepackagerBlockEntity;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bumps the packager scan epoch when a repackager sends or unwraps packages.
 */
@Mixin(value = RepackagerBlockEntity.class, remap = false)
public abstract class RepackagerScanEpochMixin {

    @Inject(method = "attemptToSend",
        at = {@At("HEAD"), @At("RETURN")})
    private void createTickController$onPack(List<PackagingRequest> queuedRequests,
                                            CallbackInfo ci) {
        // The double cast through Object passes the mixin's target as a PackagerBlockEntity. The
        // cast only succeeds if the repackager is one.
        PackagerScanEpoch.bumpPackagers((PackagerBlockEntity) (Object) this);
    }

    @Inject(method = "unwrapBox",
        at = {@At("HEAD"), @At("RETURN")})
    private void createTickController$onUnpack(ItemStack box, boolean simulate,
                                               CallbackInfoReturnable<Boolean> cir) {
        // Simulated unwraps leave the epoch alone. Only a real unwrap bumps it, twice per call.
        if (!simulate) {
            PackagerScanEpoch.bumpPackagers((PackagerBlockEntity) (Object) this);
        }
    }
}
