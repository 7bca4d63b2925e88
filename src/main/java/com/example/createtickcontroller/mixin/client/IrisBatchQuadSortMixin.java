/*
 * Swaps MeshData.sortQuads inside the segment-building lambda of Iris's SegmentedBufferBuilder for
 * IrisQuadSort.sort when that is enabled and succeeds. The wrap is keyed to the
 * lambda$getSegments$2 method name. With require = 0, a non-matching name skips the wrap and
 * Iris's own sorting is left unchanged.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisBatchSwitches;
import com.example.createtickcontroller.client.irisbatch.IrisQuadSort;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Iris 세그먼트 빌더의 sortQuads 호출을 가로챈다. 스위치가 켜져 있고 IrisQuadSort.sort 가
 * 성공하면 정렬 상태 없이(null) 돌려주고, 아니면 원본 sortQuads 를 호출한다.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.SegmentedBufferBuilder",
        remap = false, priority = 2000)
public abstract class IrisBatchQuadSortMixin {
    @WrapOperation(method = "lambda$getSegments$2",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/MeshData;sortQuads(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder;Lcom/mojang/blaze3d/vertex/VertexSorting;)Lcom/mojang/blaze3d/vertex/MeshData$SortState;"),
            require = 0)
    private MeshData.SortState createTickController$fastSort(MeshData mesh,
                                                             ByteBufferBuilder buffer,
                                                             VertexSorting sorting,
                                                             Operation<MeshData.SortState> original) {
        // The checks short-circuit in order: with fastQuadSort off or sortReady false,
        // IrisQuadSort.sort is never called. A true result returns a null SortState. A false
        // result runs the original with the same mesh, buffer and sorting.
        if (IrisBatchSwitches.fastQuadSort && IrisBatchSwitches.sortReady()
                && IrisQuadSort.sort(mesh, buffer, sorting)) return null;
        return original.call(mesh, buffer, sorting);
    }
}
