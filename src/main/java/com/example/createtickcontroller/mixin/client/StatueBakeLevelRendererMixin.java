package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBake;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The frame hooks of the statue bake and replay: {@code beginLoop} before the entity loop of
 * {@code renderLevel}, {@code endLoop} where the loop hands over to the first
 * {@code endLastBatch}, and {@code frameEnd} when the level is done.
 */
@Mixin(LevelRenderer.class)
public abstract class StatueBakeLevelRendererMixin {

    @Inject(method = "renderLevel", at = @At(value = "INVOKE_STRING",
            target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", args = "ldc=entities",
            shift = At.Shift.AFTER), require = 0)
    private void createTickController$statueLoopBegin(CallbackInfo ci) {
        StatueBake.beginLoop(Minecraft.getInstance().gameRenderer.getMainCamera());
    }

    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endLastBatch()V", ordinal = 0),
            require = 0)
    private void createTickController$statueLoopEnd(CallbackInfo ci) {
        StatueBake.endLoop();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void createTickController$statueFrameEnd(CallbackInfo ci) {
        StatueBake.frameEnd();
    }
}
