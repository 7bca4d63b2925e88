package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads of the builder's private {@code pointer} and {@code capacity} fields. */
@Mixin(ByteBufferBuilder.class)
public interface DrawMergeByteBufferBuilderAccessor {

    /**
     * Each call reads the field's current value. Nothing is cached here.
     */
    @Accessor("pointer")
    long createTickController$pointer();

    @Accessor("capacity")
    int createTickController$capacity();
}
