package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read a ByteBufferBuilder's pointer and write offset. */
@Mixin(ByteBufferBuilder.class)
public interface StatueByteBufferBuilderAccessor {

    /**
     * Read-only: the buffer's base address and the bytes written so far.
     */
    @Accessor("pointer")
    long createTickController$statuePointer();

    @Accessor("writeOffset")
    int createTickController$statueWriteOffset();
}
