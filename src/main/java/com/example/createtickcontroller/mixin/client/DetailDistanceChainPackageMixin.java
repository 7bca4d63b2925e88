/*
 * Cancels renderBox one package at a time, so only the far packages on a conveyor vanish while
 * nearer ones on the same conveyor keep drawing.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DetailDistanceCull;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorPackage;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips a chain conveyor package beyond the detail distance, measured from the package itself:
 * packages ride the chains far from the conveyor's block.
 */
@Mixin(value = ChainConveyorRenderer.class, remap = false)
public abstract class DetailDistanceChainPackageMixin {

    @Inject(method = "renderBox", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$skipFarPackage(CallbackInfo ci,
            @Local(argsOnly = true) ChainConveyorBlockEntity be, @Local(argsOnly = true) ChainConveyorPackage box) {
        // Both the conveyor and the package's worldPosition go to createDetailHiddenAt, and only a
        // true result cancels the box.
        if (DetailDistanceCull.createDetailHiddenAt(be, box.worldPosition)) ci.cancel();
    }
}
