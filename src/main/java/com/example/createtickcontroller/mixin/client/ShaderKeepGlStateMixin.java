/*
 * Calls ShaderKeep.onUseProgram at the start of every GlStateManager._glUseProgram call, before
 * the program is bound. The program id itself is not passed on.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.ShaderKeep;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GlStateManager#_glUseProgram HEAD：每次真实 GL 程序绑定都通知 {@link ShaderKeep}。
 */
@Mixin(GlStateManager.class)
public abstract class ShaderKeepGlStateMixin {

    /**
     * The handler is static because the target method is static.
     */
    @Inject(method = "_glUseProgram(I)V", at = @At("HEAD"), require = 0)
    private static void createTickController$keepUseProgram(int program, CallbackInfo ci) {
        ShaderKeep.onUseProgram();
    }
}
