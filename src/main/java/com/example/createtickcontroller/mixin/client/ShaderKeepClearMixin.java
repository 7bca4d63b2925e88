package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.ShaderKeep;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The shader clear after each draw of {@code VertexBuffer} goes through {@link ShaderKeep#clear},
 * which defers it while a render type transition keeps the shader bound.
 */
@Mixin(VertexBuffer.class)
public abstract class ShaderKeepClearMixin {

    @WrapOperation(method = {"drawWithShader", "_drawWithShader"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ShaderInstance;clear()V"), require = 0)
    private void createTickController$keepClear(ShaderInstance shader, Operation<Void> original) {
        ShaderKeep.clear(shader, original);
    }
}
