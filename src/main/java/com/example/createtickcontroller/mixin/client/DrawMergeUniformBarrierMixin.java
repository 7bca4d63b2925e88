/*
 * While DrawMerge is armed, the start of Uniform.markDirty calls DrawMerge.barrier, so a change to
 * any shader uniform ends the current batch.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.mojang.blaze3d.shaders.Uniform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Close the batch whenever a shader uniform is marked dirty.
 */
@Mixin(Uniform.class)
public abstract class DrawMergeUniformBarrierMixin {

    /**
     * With require = 0, a missing markDirty does not stop loading; the barrier then simply never
     * fires from uniforms.
     */
    @Inject(method = "markDirty", at = @At("HEAD"), require = 0)
    private void createTickController$dmBarrier(CallbackInfo ci) {
        if (DrawMerge.armed) {
            DrawMerge.barrier("Uniform.set");
        }
    }
}
