package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for the index buffer of a {@link MeshData}.
 */
@Mixin(MeshData.class)
public interface MeshDataIndexBufferAccessor {

    /**
     * A void method with one argument makes this accessor a setter for the indexBuffer field.
     */
    @Accessor("indexBuffer")
    void createTickController$setIndexBuffer(ByteBufferBuilder.Result buffer);
}
