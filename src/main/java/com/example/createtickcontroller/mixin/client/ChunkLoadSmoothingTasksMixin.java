/*
 * Swaps the call to runAllTasks inside runTick for ChunkLoadSmoothing.runTasks while smoothing is
 * enabled. Otherwise the original call is forwarded unchanged.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.lows.ChunkLoadSmoothing;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** {@code Minecraft.runTick}: the pending-task drain runs under {@link ChunkLoadSmoothing}'s budget while it is enabled. */
@Mixin(Minecraft.class)
public abstract class ChunkLoadSmoothingTasksMixin {

    @WrapOperation(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;runAllTasks()V"),
            require = 0)
    private void createTickController$runTasks(Minecraft mc, Operation<Void> original) {
        // Checked on every runTick, so toggling smoothing takes effect on the next tick with no
        // restart.
        if (ChunkLoadSmoothing.enabled()) {
            ChunkLoadSmoothing.runTasks(mc);
        } else {
            original.call(mc);
        }
    }
}
