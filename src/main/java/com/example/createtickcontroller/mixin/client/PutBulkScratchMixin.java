package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.PutBulkScratch;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code VertexConsumer.putBulkData}: the per-quad scratch buffer from {@code MemoryStack.malloc}
 * and its int view come from {@link PutBulkScratch} when it serves them.
 */
@Mixin(VertexConsumer.class)
public interface PutBulkScratchMixin {

    @WrapOperation(method = "putBulkData", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/system/MemoryStack;malloc(I)Ljava/nio/ByteBuffer;"), require = 0)
    private ByteBuffer createTickController$scratch(MemoryStack stack, int size, Operation<ByteBuffer> original) {
        ByteBuffer b = PutBulkScratch.malloc(size);
        return b != null ? b : original.call(stack, size);
    }

    @WrapOperation(method = "putBulkData", at = @At(value = "INVOKE",
            target = "Ljava/nio/ByteBuffer;asIntBuffer()Ljava/nio/IntBuffer;"), require = 0)
    private IntBuffer createTickController$scratchInts(ByteBuffer bytes, Operation<IntBuffer> original) {
        IntBuffer ints = PutBulkScratch.intView(bytes);
        return ints != null ? ints : original.call(bytes);
    }
}
