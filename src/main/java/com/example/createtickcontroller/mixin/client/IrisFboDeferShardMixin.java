package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisFboDefer;

import net.minecraft.client.renderer.RenderStateShard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link IrisFboDefer} check each render state shard that is set up or cleared while a framebuffer bind is
 * pending.
 */
@Mixin(RenderStateShard.class)
public abstract class IrisFboDeferShardMixin {

    @Inject(method = {"setupRenderState", "clearRenderState"}, at = @At("HEAD"), require = 0)
    private void createTickController$fboShard(CallbackInfo ci) {
        if (IrisFboDefer.pending != null) IrisFboDefer.checkShard(this);
    }
}
