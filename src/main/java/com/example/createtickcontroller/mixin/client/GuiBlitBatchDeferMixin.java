/*
 * Lets GuiBlitBatch take over sprite blits from GuiGraphics. innerBlit is cancelled when defer
 * accepts the quad. At the head of flush, the batch draws what it is still holding before the
 * graphics' own flush runs.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GuiBlitBatch;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each sprite blit to {@link GuiBlitBatch#defer} (the blit is dropped here when the open
 * batch took it), and draws the pending batch when the graphics flush.
 */
@Mixin(GuiGraphics.class)
public abstract class GuiBlitBatchDeferMixin {

    @Inject(method = "innerBlit(Lnet/minecraft/resources/ResourceLocation;IIIIIFFFF)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$deferBlit(ResourceLocation atlas, int x1, int x2, int y1, int y2, int blitOffset,
            float minU, float maxU, float minV, float maxV, CallbackInfo ci) {
        // The graphics instance is passed along with the quad. When defer returns false, the
        // vanilla blit runs as usual.
        if (GuiBlitBatch.defer((GuiGraphics) (Object) this, atlas, x1, x2, y1, y2, blitOffset, minU, maxU, minV, maxV)) {
            ci.cancel();
        }
    }

    @Inject(method = "flush", at = @At("HEAD"), require = 0)
    private void createTickController$flushBlits(CallbackInfo ci) {
        // Injected at HEAD, so deferred quads are drawn before the graphics flush their own
        // buffers.
        GuiBlitBatch.flush();
    }
}
