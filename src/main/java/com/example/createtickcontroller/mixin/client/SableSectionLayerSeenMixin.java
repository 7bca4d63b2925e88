/*
 * Sets SableEmptyLayerSkip.sablePassSeen whenever Sable's vanilla sublevel dispatcher starts
 * renderSectionLayer. This lets SableEmptyLayerSkipMixin tell at the end of drawChunkLayer whether
 * a Sable pass happened since its HEAD reset.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SableEmptyLayerSkip;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 跳空 RenderType 的 Sable 侧：VanillaSubLevelRenderDispatcher.renderSectionLayer 入口记 seen，
 * 供 {@link SableEmptyLayerSkipMixin} 的尾判定读取。Pseudo + require=0。
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher", remap = false)
public abstract class SableSectionLayerSeenMixin {
    /**
     * The full descriptor pins the overload. The handler takes only CallbackInfo because no
     * arguments are read.
     */
    @Inject(method = "renderSectionLayer(Ljava/lang/Iterable;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/ShaderInstance;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;F)V",
            at = @At("HEAD"), require = 0)
    private void createTickController$sablePassSeen(CallbackInfo ci) {
        SableEmptyLayerSkip.sablePassSeen = true;
    }
}
