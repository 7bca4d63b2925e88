package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ShaderUniformDedupe;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The GL program binds and uniform writes of {@code GlStateManager}, for
 * {@link ShaderUniformDedupe}: each bind records the program, each uniform write consumes the
 * ownership flag of a dedupe upload or invalidates what was sent.
 */
@Mixin(GlStateManager.class)
public abstract class ShaderUniformDedupeGlStateMixin {

    @Inject(method = "_glUseProgram(I)V", at = @At("HEAD"), require = 0)
    private static void createTickController$dedupeUseProgram(int program, CallbackInfo ci) {
        ShaderUniformDedupe.useProgram(program);
    }

    @Inject(method = {"_glUniform1", "_glUniform2", "_glUniform3", "_glUniform4", "_glUniform1i",
            "_glUniformMatrix2", "_glUniformMatrix3", "_glUniformMatrix4"}, at = @At("HEAD"), require = 0)
    private static void createTickController$dedupeUniformWrite(CallbackInfo ci) {
        ShaderUniformDedupe.glUniformWrite();
    }
}
