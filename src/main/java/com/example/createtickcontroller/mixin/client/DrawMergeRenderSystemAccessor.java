/*
 * Gives static reads of two private RenderSystem arrays, the shader light directions and the
 * shader texture ids by slot, so they can be inspected without reflection.
 */
package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads of {@code RenderSystem}'s shader light directions and shader texture
 * arrays.
 */
@Mixin(RenderSystem.class)
public interface DrawMergeRenderSystemAccessor {

    @Accessor("shaderLightDirections")
    static Vector3f[] createTickController$lights() {
        // Never runs once the accessor is applied, because Mixin supplies the body.
        throw new AssertionError();
    }

    @Accessor("shaderTextures")
    static int[] createTickController$shaderTextures() {
        throw new AssertionError();
    }
}
