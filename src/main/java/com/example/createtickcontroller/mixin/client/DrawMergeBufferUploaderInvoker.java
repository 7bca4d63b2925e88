/*
 * Lets other code call BufferUploader's private bindImmediateBuffer for a vertex format and
 * receive the VertexBuffer it returns.
 */
package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code BufferUploader.bindImmediateBuffer}. */
@Mixin(BufferUploader.class)
public interface DrawMergeBufferUploaderInvoker {

    @Invoker("bindImmediateBuffer")
    static VertexBuffer createTickController$bindImmediateBuffer(VertexFormat format) {
        // Never runs: Mixin replaces this body with a call to the target method.
        throw new AssertionError();
    }
}
