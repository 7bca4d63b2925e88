/*
 * While DrawMerge is armed, the start of RenderStateShard.setupRenderState and clearRenderState
 * calls DrawMerge.barrier, so any render state change ends the batch.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;

import net.minecraft.client.renderer.RenderStateShard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Close the batch whenever a render state shard is set up or cleared.
 */
@Mixin(RenderStateShard.class)
public abstract class DrawMergeShardBarrierMixin {

    @Inject(method = {"setupRenderState", "clearRenderState"}, at = @At("HEAD"), require = 0)
    private void createTickController$dmBarrier(CallbackInfo ci) {
        if (DrawMerge.armed) {
            // ci.getId() gives the name of the target method, so the label separates setup from
            // clear.
            DrawMerge.barrier("RenderStateShard." + ci.getId());
        }
    }
}
