package com.example.createtickcontroller.mixin.client;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a {@code ShaderStateShard}'s shader supplier, so its
 * {@code ShaderInstance} can be looked up without binding it.
 */
@Mixin(RenderStateShard.ShaderStateShard.class)
public interface DrawMergeShaderShardAccessor {

    /**
     * Callers must handle an empty Optional. Calling get() on the supplier is what yields the
     * ShaderInstance.
     */
    @Accessor("shader")
    Optional<Supplier<ShaderInstance>> createTickController$shader();
}
