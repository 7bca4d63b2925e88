/*
 * Replaces MeshPool.uploadAll with a path that keeps a host-side copy of the vertex bytes last
 * sent to the VBO. Each pass fills a fresh block sized to the sum of mesh byte sizes. A mesh's
 * bytes are copied from the old copy when its recorded offset and size still fit there; otherwise
 * its vertices are written again. The whole block is then uploaded and kept as the next copy.
 * Per-mesh offsets and sizes live on FlwPooledMeshDuck, with -1 meaning unknown. Any failed check
 * (switch, duck meshes, exact class, stride, shader pack) drops the copy and lets the original
 * uploadAll run.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FpsMiscSwitches;
import com.example.createtickcontroller.client.IrisShadowCompat;
import com.example.createtickcontroller.client.flw.FlwPooledMeshDuck;

import dev.engine_room.flywheel.backend.InternalVertex;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.vertex.VertexView;

import java.util.List;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flywheel {@code backend.engine.MeshPool.uploadAll}：保留上一次上传的主机影子缓冲，
 * 网格字节数与偏移记录仍有效时直接从旧缓冲 memcpy，否则重新写顶点；之后整份上传到 VBO。
 * 每个网格的上次上传偏移/字节数记在 {@link FlwPooledMeshDuck} 上。
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.MeshPool", remap = false)
public abstract class FlwMeshPoolIncrementalMixin {

    @Shadow @Final
    private VertexView vertexView;

    @Shadow @Final
    private List<MeshPool.PooledMesh> meshList;

    @Shadow @Final
    private GlBuffer vbo;

    /**
     * Host copy of the bytes last uploaded. It is owned here and freed when replaced, on fallback,
     * or in delete.
     */
    @Unique
    private MemoryBlock ctc$shadow;

    /**
     * The vertex view that was in use when the copy was made. A different view later means no mesh
     * bytes are reused.
     */
    @Unique
    private VertexView ctc$shadowView;

    /**
     * 增量上传主路径，取代 uploadAll 整体实现。开关/适用性不满足时放行原版，并作废上传记录与影子缓冲。
     */
    @Inject(method = "uploadAll()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void ctc$incrementalUpload(CallbackInfo ci) {
        // The old copy is detached from the fields first, so every exit path frees it at most once
        // and leaves no field pointing at freed memory.
        MemoryBlock old = ctc$shadow;
        VertexView oldView = ctc$shadowView;
        ctc$shadow = null;
        ctc$shadowView = null;
        if (!FpsMiscSwitches.flwMeshPoolIncremental || !ctc$allDucks()
                || !ctc$defaultLayout() || IrisShadowCompat.isShaderPackInUse()) {
            // Records are reset to -1 because the copy they point into is freed just below.
            ctc$invalidateUploadedBytes();
            if (old != null) {
                old.free();
            }
            return;
        }
        // Summed as a long, since the per-mesh int byte sizes can add up past int range.
        long total = 0;
        for (MeshPool.PooledMesh m : meshList) {
            total += m.byteSize();
        }

        MemoryBlock block = null;
        boolean published = false;
        try {
            block = MemoryBlock.malloc(total);
            long p = block.ptr();
            long oldPtr = old != null ? old.ptr() : 0L;
            long oldSize = old != null ? old.size() : 0L;
            // Reuse needs an old copy made with the same vertex view. Otherwise every mesh goes
            // down the rewrite branch.
            boolean sameAlloc = old != null && oldView == vertexView;
            int idx = 0;
            int vert = 0;
            for (MeshPool.PooledMesh m : meshList) {
                FlwPooledMeshDuck d = (FlwPooledMeshDuck) m;
                int vc = m.vertexCount();
                int bytes = m.byteSize();
                int prevBytes = d.ctc$uploadedBytes();
                long prevOff = d.ctc$uploadedOffset();
                // baseVertex is the running vertex total of the earlier meshes. Example: meshes of
                // 4 and 6 vertices get 0 and 4.
                d.ctc$setBaseVertex(vert);
                // Rewrite when reuse is off, the offset is unknown, the size changed, or the old
                // range would run past the old copy. Example: prevOff 64, bytes 32, oldSize 80
                // gives 96 > 80, so the mesh is rewritten.
                if (!sameAlloc || prevOff < 0 || prevBytes != bytes || prevOff + bytes > oldSize) {
                    // The view is pointed at this mesh's byte offset inside the new block, with
                    // its vertex count, before the mesh writes into it.
                    vertexView.ptr(p + idx);
                    vertexView.vertexCount(vc);
                    d.ctc$mesh().write(vertexView);
                } else if (bytes > 0) {
                    // 上次记录仍落在旧缓冲内且字节数相同：直接复制旧内容
                    MemoryUtil.memCopy(oldPtr + prevOff, p + idx, bytes);
                }
                // The new offset is recorded, so the next pass copies from where this block holds
                // the mesh.
                d.ctc$setUploadedBytes(bytes);
                d.ctc$setUploadedOffset(idx);
                idx += bytes;
                vert += vc;
            }
            // published is set only after the upload returns. If the upload throws, finally frees
            // the new block and invalidates all records.
            vbo.upload(block);
            published = true;
        } finally {
            // The old copy is freed in both outcomes, because any reused bytes have already been
            // copied out of it.
            if (old != null) {
                old.free();
            }
            if (published) {
                ctc$shadow = block;
                ctc$shadowView = vertexView;
            } else {
                if (block != null) {
                    block.free();
                }
                // 上传未完成：作废记录，下次全量重写
                ctc$invalidateUploadedBytes();
            }
        }
        // Reached only when no exception escaped, so the original uploadAll does not run after a
        // finished incremental pass.
        ci.cancel();
    }

    /// 删除时释放影子缓冲
    @Inject(method = "delete()V", at = @At("HEAD"), require = 0)
    private void ctc$freeShadow(CallbackInfo ci) {
        // Frees the host copy and clears both fields, so a later uploadAll starts with no copy to
        // reuse.
        if (ctc$shadow != null) {
            ctc$shadow.free();
            ctc$shadow = null;
        }
        ctc$shadowView = null;
    }

    @Unique
    private boolean ctc$allDucks() {
        for (Object m : meshList) {
            if (!(m instanceof FlwPooledMeshDuck)) {
                return false;
            }
        }
        return true;
    }

    @Unique
    private void ctc$invalidateUploadedBytes() {
        for (Object m : meshList) {
            if (m instanceof FlwPooledMeshDuck d) {
                d.ctc$setUploadedBytes(-1);
                d.ctc$setUploadedOffset(-1);
            }
        }
    }

    @Unique
    private boolean ctc$defaultLayout() {
        // Exact class check: any subclass of MeshPool returns false and takes the original path.
        if (((Object) this).getClass() != MeshPool.class) {
            return false; // 子类不走增量路径
        }
        for (MeshPool.PooledMesh m : meshList) {
            // Example: 10 vertices must take exactly 10 × STRIDE bytes. Any mesh with another size
            // sends the whole pool to the fallback. The long cast keeps the product from
            // overflowing int.
            if (m.byteSize() != (long) m.vertexCount() * InternalVertex.STRIDE) {
                return false; // 仅处理默认顶点布局
            }
        }
        return true;
    }
}
