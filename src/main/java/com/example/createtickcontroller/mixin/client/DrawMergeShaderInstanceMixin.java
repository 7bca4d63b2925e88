/*
 * Adds an int form slot to each ShaderInstance and hands out the shader's own sampler name list,
 * so the instance implements DrawMergeShaderDuck.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMergeShaderDuck;

import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every {@code ShaderInstance} storage for a draw-merge form value and
 * exposes its sampler names.
 */
@Mixin(ShaderInstance.class)
public abstract class DrawMergeShaderInstanceMixin implements DrawMergeShaderDuck {

    /**
     * Binds to the shader's existing final field; nothing here assigns it.
     */
    @Shadow
    @Final
    private List<String> samplerNames;

    /**
     * Zero until dmSetForm is called for this shader.
     */
    @Unique private int createTickController$dmFormV;

    @Override
    public int createTickController$dmForm() {
        return createTickController$dmFormV;
    }

    @Override
    public void createTickController$dmSetForm(int form) {
        this.createTickController$dmFormV = form;
    }

    @Override
    public List<String> createTickController$dmSamplerNames() {
        // Returns the shader's own list as is, not a copy, so changes made through it alter the
        // shader's list.
        return samplerNames;
    }
}
