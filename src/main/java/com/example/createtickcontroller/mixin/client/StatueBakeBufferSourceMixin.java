/*
 * Hooks MultiBufferSource.BufferSource for statue baking, driven by static flags on StatueBake.
 * While capturing is set, getBuffer first notifies StatueReplay and may be answered by
 * StatueBake.redirect instead of the vanilla buffer. When watch is set, getBuffer and each batch
 * end are reported to StatueBake. The return hook passes the vanilla consumer to StatueReplay and,
 * when joinPending is set, to StatueBake, and the endBatch variants flush StatueReplay before
 * vanilla draws.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBake;
import com.example.createtickcontroller.client.statue.StatueReplay;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Хуки захвата вывода {@link MultiBufferSource.BufferSource}: при захвате
 * {@code getBuffer} может быть перенаправлен в {@link StatueBake}, а
 * {@code endBatch}/{@code endLastBatch} сбрасывают захваченное в {@link StatueReplay}.
 */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class StatueBakeBufferSourceMixin {

    @Inject(method = "getBuffer", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$bakeRedirect(final RenderType type, final CallbackInfoReturnable<VertexConsumer> cir) {
        if (StatueBake.capturing) {
            // StatueReplay hears of the call before redirect, so it sees every getBuffer made
            // during capture, including ones redirect answers.
            StatueReplay.worldGetBufferHead((MultiBufferSource.BufferSource) (Object) this);
            final VertexConsumer redirected = StatueBake.redirect((MultiBufferSource.BufferSource) (Object) this, type);
            // A null redirect falls through to the watch check and then to vanilla getBuffer.
            if (redirected != null) {
                // Setting the return value cancels vanilla getBuffer, so the RETURN hook below
                // never sees redirected calls and watch is not consulted for them.
                cir.setReturnValue(redirected);
                return;
            }
        }
        if (StatueBake.watch) {
            StatueBake.onGetBuffer((MultiBufferSource.BufferSource) (Object) this, type);
        }
    }

    @Inject(method = "getBuffer", at = @At("RETURN"), require = 0)
    private void createTickController$bakeJoin(final RenderType type, final CallbackInfoReturnable<VertexConsumer> cir) {
        // Only calls served by vanilla reach this point, so the consumer passed on is the real
        // one.
        if (StatueBake.capturing) StatueReplay.worldGetBufferReturn((MultiBufferSource.BufferSource) (Object) this, type, cir.getReturnValue());
        if (StatueBake.joinPending) {
            StatueBake.onGetBufferReturn((MultiBufferSource.BufferSource) (Object) this, type,
                    cir.getReturnValue());
        }
    }

    @Inject(method = "endLastBatch", at = @At("HEAD"), require = 0)
    private void createTickController$bakeEndLast(final CallbackInfo ci) {
        if (StatueBake.capturing) {
            // Flushing at HEAD hands captured data to StatueReplay before vanilla endLastBatch
            // draws anything.
            StatueReplay.worldFlush((MultiBufferSource.BufferSource) (Object) this);
        }
        if (StatueBake.watch) {
            // Passes null as the type, as endBatch() does; only the single-type overload passes a
            // RenderType.
            StatueBake.onEndBatch((MultiBufferSource.BufferSource) (Object) this, null);
        }
    }

    @Inject(method = "endBatch()V", at = @At("HEAD"), require = 0)
    private void createTickController$bakeEndAll(final CallbackInfo ci) {
        if (StatueBake.capturing) {
            StatueReplay.worldFlush((MultiBufferSource.BufferSource) (Object) this);
        }
        if (StatueBake.watch) {
            StatueBake.onEndBatch((MultiBufferSource.BufferSource) (Object) this, null);
        }
    }

    @Inject(method = "endBatch(Lnet/minecraft/client/renderer/RenderType;)V", at = @At("HEAD"), require = 0)
    private void createTickController$bakeEndType(final RenderType type, final CallbackInfo ci) {
        if (StatueBake.capturing) {
            // The flush does not depend on which type is ending; only the watch report carries the
            // type.
            StatueReplay.worldFlush((MultiBufferSource.BufferSource) (Object) this);
        }
        if (StatueBake.watch) {
            StatueBake.onEndBatch((MultiBufferSource.BufferSource) (Object) this, type);
        }
    }

    // Перед отрисовкой уже построенного builder'а.
    @Inject(method = "endBatch(Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/BufferBuilder;)V",
            at = @At("HEAD"), require = 0)
    private void createTickController$bakeBatchDraw(final RenderType type, final BufferBuilder builder, final CallbackInfo ci) {
        // Gated by its own flag, watchPending, and receives the builder that is about to be drawn.
        if (StatueBake.watchPending) {
            StatueBake.beforeBatchDraw((MultiBufferSource.BufferSource) (Object) this, type, builder);
        }
    }
}
