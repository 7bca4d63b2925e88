/*
 * Arms a flag at the start of Sodium's drawChunkLayer and, at its end, asks
 * SableEmptyLayerSkip.tryReplace with the render type and this renderer's level whether the layer
 * counts as replaced. The flag sablePassSeen is shared with SableSectionLayerSeenMixin, which sets
 * it when Sable renders a section layer during the call. The HEAD reset must therefore run before
 * any Sable pass of the same layer. When tryReplace returns true, the Sodium layer stats phase is
 * ended and the call is cancelled. Cancelling returns from drawChunkLayer at that point, so TAIL
 * injections ordered after this one do not run.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SableEmptyLayerSkip;
import com.example.createtickcontroller.client.bench.BerStats;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 跳空 RenderType：SodiumWorldRenderer.drawChunkLayer 尾判定。
 *
 * <p>arm/seen 双哨兵：drawChunkLayer 入口清零 {@code sablePassSeen}，Sable 侧
 * renderSectionLayer 入口（{@link SableSectionLayerSeenMixin}）置 true；尾部由
 * {@link SableEmptyLayerSkip#tryReplace} 判定，成立则取消。
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false, priority = 500)
public abstract class SableEmptyLayerSkipMixin {
    /**
     * Shadowed renderer field, read only to hand the current level to tryReplace.
     */
    @Shadow private ClientLevel level;

    @Inject(method = "drawChunkLayer", at = @At("HEAD"), require = 0)
    private void createTickController$sableLayerArm(RenderType renderType, ChunkRenderMatrices matrices,
                                                    double camX, double camY, double camZ, CallbackInfo ci) {
        // Reset on every call so that a seen mark left by an earlier layer cannot carry into this
        // one.
        SableEmptyLayerSkip.sablePassSeen = false;
    }

    // order=100：固定本 TAIL 注入相对其他 drawChunkLayer TAIL 注入的次序。
    @Inject(method = "drawChunkLayer", at = @At("TAIL"), cancellable = true, require = 0, order = 100)
    private void createTickController$sableEmptyLayer(RenderType renderType, ChunkRenderMatrices matrices,
                                                     double camX, double camY, double camZ, CallbackInfo ci) {
        if (SableEmptyLayerSkip.tryReplace(renderType, level)) {
            // The Sodium layer stats phase is ended here only on the replaced path.
            if (BerStats.ACTIVE)
                BerStats.phaseEnd(BerStats.P_SODIUM_LAYER);
            ci.cancel();
        }
    }
}
