package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.Map;
import java.util.SequencedMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor'ы на {@link MultiBufferSource.BufferSource} для bake-захвата.
 */
@Mixin(MultiBufferSource.BufferSource.class)
public interface StatueBakeBufferSourceAccessor {

    /** Последний выданный shared-RenderType. */
    @Accessor("lastSharedType")
    RenderType createTickController$bakeLastShared();

    /** Fixed RenderTypes с привязанными буферами. */
    @Accessor("fixedBuffers")
    SequencedMap<RenderType, ByteBufferBuilder> createTickController$bakeFixed();

    /** Стартованные buffer-builders. */
    @Accessor("startedBuilders")
    Map<RenderType, BufferBuilder> createTickController$bakeStarted();
}
