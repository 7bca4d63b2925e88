/*
 * Reports each ShaderInstance.apply to ShaderKeep before it runs. It also implements
 * ShaderKeep.ShaderKeepDuck, so that ShaderKeep can reset the static lastAppliedShader field
 * through any instance.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.ShaderKeep;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ShaderInstance.apply 入口通知 {@link ShaderKeep}，并经 duck 接口提供清空
 * {@code lastAppliedShader} 缓存的入口。
 */
@Mixin(ShaderInstance.class)
public abstract class ShaderKeepShaderMixin implements ShaderKeep.ShaderKeepDuck {

    @Shadow
    private static ShaderInstance lastAppliedShader;

    @Inject(method = "apply", at = @At("HEAD"), require = 0)
    private void createTickController$keepApply(CallbackInfo ci) {
        // Runs before any of apply's own work and hands over this instance.
        ShaderKeep.beforeApply((ShaderInstance) (Object) this);
    }

    @Override
    public void createTickController$forgetApplied() {
        // The field is static, so clearing it through one instance affects every ShaderInstance.
        lastAppliedShader = null;
    }
}
