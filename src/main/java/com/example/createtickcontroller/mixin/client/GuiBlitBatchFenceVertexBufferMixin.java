/*
 * Calls GuiBlitBatch.fence at the head of VertexBuffer.bind, so fence also runs before draws made
 * through retained vertex buffers. The handler is non-static because bind is an instance method.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GuiBlitBatch;
import com.mojang.blaze3d.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VertexBuffer.class)
public abstract class GuiBlitBatchFenceVertexBufferMixin {
    @Inject(method = "bind", at = @At("HEAD"), require = 0)
    private void createTickController$fenceBind(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }
}
