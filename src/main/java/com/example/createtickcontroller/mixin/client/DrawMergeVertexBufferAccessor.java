/*
 * Mixin-generated getter interface: cast a VertexBuffer to this type to read its vertexBufferId
 * int.
 */
package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes VertexBuffer's private buffer object id.
@Mixin(VertexBuffer.class)
public interface DrawMergeVertexBufferAccessor {

    @Accessor("vertexBufferId")
    int createTickController$vertexBufferId();
}
