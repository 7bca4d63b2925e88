/*
 * Gives Flywheel's pooled mesh the FlwPooledMeshDuck view. It reads the mesh, reads and writes
 * baseVertex, and stores the byte size and offset of the mesh's last incremental upload. Both
 * records start at -1, so a mesh is always rewritten in full on its first incremental upload.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwPooledMeshDuck;

import dev.engine_room.flywheel.api.model.Mesh;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Flywheel {@code backend.engine.MeshPool.PooledMesh} 的 duck 实现（见 {@link FlwPooledMeshDuck}）：
 * 暴露网格与 {@code baseVertex}，并记录上次上传的字节数与偏移（-1 表示无效）。
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.MeshPool$PooledMesh", remap = false)
public abstract class FlwPooledMeshMixin implements FlwPooledMeshDuck {

    @Shadow
    @Final
    private Mesh mesh;

    @Shadow
    private int baseVertex;

    /**
     * Byte size at the last incremental upload. It is -1 until set, and again after the pool
     * invalidates its records.
     */
    @Unique
    private int ctc$uploadedBytes = -1;

    /**
     * Byte offset of this mesh inside the last uploaded block, with the same -1 rule as the byte
     * size.
     */
    @Unique
    private int ctc$uploadedOffset = -1;

    @Override
    public Mesh ctc$mesh() {
        return mesh;
    }

    @Override
    public int ctc$baseVertex() {
        return baseVertex;
    }

    @Override
    public void ctc$setBaseVertex(int baseVertex) {
        // Written by the incremental upload path, which cancels the original uploadAll.
        this.baseVertex = baseVertex;
    }

    @Override
    public int ctc$uploadedBytes() {
        return ctc$uploadedBytes;
    }

    @Override
    public void ctc$setUploadedBytes(int bytes) {
        this.ctc$uploadedBytes = bytes;
    }

    @Override
    public int ctc$uploadedOffset() {
        return ctc$uploadedOffset;
    }

    @Override
    public void ctc$setUploadedOffset(int offset) {
        this.ctc$uploadedOffset = offset;
    }
}
