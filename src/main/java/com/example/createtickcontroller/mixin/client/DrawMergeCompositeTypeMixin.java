/*
 * Attaches draw-merge cache fields to each composite render type so it implements
 * DrawMergeTypeDuck. Flags, generation and shader are written together by one setter, while the
 * name has a setter of its own. Each getter returns its raw field, so before any set the flags and
 * generation read as zero and the shader and name as null.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMergeTypeDuck;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every {@code CompositeRenderType} storage for its cached draw-merge
 * flags, generation, shader and name.
 */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public abstract class DrawMergeCompositeTypeMixin implements DrawMergeTypeDuck {

    @Unique private int createTickController$dmFlagsV;
    @Unique private int createTickController$dmGenV;
    @Unique private ShaderInstance createTickController$dmShaderV;
    @Unique private String createTickController$dmNameV;

    @Override
    public int createTickController$dmFlags() {
        return createTickController$dmFlagsV;
    }

    @Override
    public int createTickController$dmGen() {
        return createTickController$dmGenV;
    }

    /**
     * Writes flags, generation and shader in one call so the three stay paired from the same
     * computation; the stored name is left untouched.
     */
    @Override
    public void createTickController$dmSet(int flags, int gen,
                                           ShaderInstance shader) {
        this.createTickController$dmFlagsV = flags;
        this.createTickController$dmGenV = gen;
        this.createTickController$dmShaderV = shader;
    }

    @Override
    public ShaderInstance createTickController$dmShader() {
        return createTickController$dmShaderV;
    }

    @Override
    public String createTickController$dmName() {
        return createTickController$dmNameV;
    }

    /**
     * Kept apart from dmSet, so renaming a type does not change its cached flags, generation or
     * shader.
     */
    @Override
    public void createTickController$dmSetName(String name) {
        this.createTickController$dmNameV = name;
    }
}
