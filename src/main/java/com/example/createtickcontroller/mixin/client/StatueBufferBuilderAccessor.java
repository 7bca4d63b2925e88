package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reach into BufferBuilder for the replay-copy fast path. */
@Mixin(BufferBuilder.class)
public interface StatueBufferBuilderAccessor {

    @Accessor("buffer")
    ByteBufferBuilder createTickController$statueBuffer();

    /**
     * Getter and setter pairs on one field let the replay copy write vertex bytes directly, then
     * set the count, pointer and remaining elements to match.
     */
    @Accessor("vertices")
    int createTickController$statueVertices();

    @Accessor("vertices")
    void createTickController$setStatueVertices(int value);

    @Accessor("vertexPointer")
    void createTickController$setStatueVertexPointer(long value);

    @Accessor("vertexPointer")
    long createTickController$statueVertexPointer();

    @Accessor("elementsToFill")
    int createTickController$statueElementsToFill();

    @Accessor("elementsToFill")
    void createTickController$setStatueElementsToFill(int value);

    @Accessor("format")
    VertexFormat createTickController$statueFormat();

    @Accessor("vertexSize")
    int createTickController$statueVertexSize();

    /**
     * Lets callers confirm the builder is mid-build before writing through it.
     */
    @Accessor("building")
    boolean createTickController$statueBuilding();
}
