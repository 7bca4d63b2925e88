package com.example.createtickcontroller.client.irisbatch;

import com.example.createtickcontroller.client.GlSubmitSwitches;
import com.example.createtickcontroller.client.GuiBlitBatch;
import com.example.createtickcontroller.client.IrisShadowCompat;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vertex upload through one persistently mapped ring buffer instead of the
 * vanilla per-draw buffer upload.
 *
 * - One persistent, coherent mapped GL_ARRAY_BUFFER (GL 4.4 buffer storage),
 * filled by memcpy at the next free offset. Fences placed after flushes
 * tell when the GPU is done with a range so it can be reused.
 * - One VAO per vertex format, whose attribute layout is recorded once
 * against the ring buffer; each draw selects its vertices with a base vertex
 * and its indices with an offset into the ring.
 *
 * Without a shader pack only vanilla ShaderInstance draws use the ring; under
 * a shader pack Iris's ExtendedShader is accepted too when FlushMerge approves
 * the program. Anything else falls back to the vanilla upload.
 */
public final class IrisRingUpload {

    private IrisRingUpload() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    /** Ring size in bytes (16 MB). */
    private static final long CAPACITY = 16 << 20;

    /**
     * A fence is placed once at least this many bytes have been written since
     * the last fence. Keeping fences sparse avoids turning every small draw
     * into a synchronization point.
     */
    private static final long FENCE_BYTES = 2 << 20;
    /** Flushes with ring use after which a fence is placed even below FENCE_BYTES. */
    private static final int FENCE_FLUSHES = 8;
    /** Fixed fence queue size; while it is full no new fence is placed. */
    private static final int MAX_FENCES = 64;

    private static final int MAP_FLAGS = GL30C.GL_MAP_WRITE_BIT
            | GL44C.GL_MAP_PERSISTENT_BIT
            | GL44C.GL_MAP_COHERENT_BIT;

    /** True inside a flush region where ring draws are allowed. */
    private static boolean flushActive;
    /** This flush runs under a shader pack, outside the shadow pass. */
    private static boolean packFlush;
    /** Live config: allow the ring while a shader pack is in use. */
    public static volatile boolean shadersEnabled = true;

    /** -Dctc.irisRing.shaders=false turns the ring off while a shader pack is in use. */
    static final boolean KILL_SHADERS = "false".equalsIgnoreCase(
            System.getProperty("ctc.irisRing.shaders", "true"));

    private static Class<?> extendedShaderClass;
    private static boolean extendedShaderLooked;

    /** Draws served by the ring while a shader pack was in use. */
    public static long packRingDraws;
    /** Shader-pack draws refused because their shader was not accepted. */
    public static long packRefusedDraws;

    private static int state;       // 0 untried, -1 unavailable, 1 ready
    /** True between beginExternal() and endExternal(). */
    private static boolean external;
    /** Whether the current flush region drew from the ring. */
    private static boolean usedThisFlush;
    private static int buffer;      // GL_ARRAY_BUFFER
    private static long base;       // persistent map base

    /** Monotonic byte produce/free positions; ring offset = pos % CAPACITY. */
    private static long writePos;
    private static long freePos;

    /** writePos at the last placed fence. */
    private static long fencedPos;
    private static int flushesSinceFence;
    private static final long[] fenceSync = new long[MAX_FENCES];
    private static final long[] fenceEnd = new long[MAX_FENCES];
    private static int fenceHead, fenceCount;

    /** One VAO per vertex format, with its tracked element-buffer binding. */
    private static final class Vao {
        final int id;
        /** RenderSystem sequential index buffer currently attached, or null. */
        RenderSystem.AutoStorageIndexBuffer sequential;
        /** True = element array attached is the ring's (explicit index data). */
        boolean ringIndices;

        Vao(final int id) {
            this.id = id;
        }
    }

    private static final Reference2ObjectOpenHashMap<VertexFormat, Vao> VAOS =
            new Reference2ObjectOpenHashMap<>();

    /**
     * True while this class calls BufferUploader.invalidate() itself, so
     * onInvalidate keeps the tracked VAO binding.
     */
    private static boolean selfInvalidating;

    /** Last format lookup, and the VAO this class has bound. */
    private static VertexFormat lastFormat;
    private static Vao lastVao;
    private static Vao boundVao;

    // ---- observability ----
    public static long ringDraws;      // drawn from the persistent ring
    public static long fallbackDraws;  // not for us → vanilla path
    public static long noSpaceDraws;   // ring full → vanilla path
    /** drawExternal() ring draws, fallbacks and kept clears. */
    public static long extDraws, extFallback, extKeptClears;
    private static boolean loggedNoSpace;
    private static int usedFlushes;

    /** Whether the last ended flush region drew from the ring. */
    public static boolean lastExternalUsedRing;

    /**
     * Starts each flush region with no ring use recorded. Off the render thread, or once the ring
     * is unavailable, the region stays closed and every draw goes the vanilla way.
     */
    public static void beginFlush() {
        usedThisFlush = false;
        packFlush = false;
        if (state < 0 || !RenderSystem.isOnRenderThread()) {
            flushActive = false;
            return;
        }
        // Without a pack the switch decides; under a pack the ring is used outside the shadow pass.
        if (!IrisShadowCompat.isShaderPackInUse()) {
            flushActive = GlSubmitSwitches.irisBatchRingUpload;
        } else {
            flushActive = packFlush = shadersEnabled && !KILL_SHADERS
                    && !IrisShadowCompat.isShadowPass();
        }
        // Reclaim only once the buffer exists; in state 0 nothing has been written or fenced yet.
        if (flushActive && state == 1) {
            reclaim();
        }
    }

    public static void endFlush() {
        flushActive = false;
        external = false;
        packFlush = false;
        lastExternalUsedRing = usedThisFlush;
        if (!usedThisFlush) {
            return;
        }
        usedThisFlush = false;
        // Logs the counters once, on the 4000th flush that used the ring.
        if (++usedFlushes == 4000) LOGGER.info("[CTC] {}", describe());

        // Leaves no ring VAO bound for the code that follows; boundVao is cleared so the next ring
        // draw binds again.
        VertexBuffer.unbind();
        boundVao = null;
        ++flushesSinceFence;
        // Fence only when bytes were written since the last fence, and then only after 2 MB or 8
        // used flushes. At 100 KB per flush the fence comes from the flush count, after about 800
        // KB.
        if (writePos != fencedPos
                && (writePos - fencedPos >= FENCE_BYTES || flushesSinceFence >= FENCE_FLUSHES)) {
            fence();
        }
    }

    public static boolean flushActive() {
        return flushActive;
    }

    /**
     * Opens a ring region for drawExternal() outside a regular flush; false when
     * a region is already active or the ring is unavailable.
     */
    public static boolean beginExternal() {
        // Regions do not nest: an open regular or external region makes this return false.
        if (flushActive || state < 0 || !RenderSystem.isOnRenderThread()) return false;
        usedThisFlush = false;
        flushActive = true;
        external = true;
        packFlush = false;
        if (state == 1) reclaim();
        return true;
    }

    public static void endExternal() {
        if (!external) return;
        external = false;
        endFlush();
    }

    public static boolean drawExternal(final MeshData mesh, final boolean keepClear) {
        if (!external) return false;
        final boolean used = draw0(mesh, keepClear);
        if (used) ++extDraws; else ++extFallback;
        return used;
    }

    /**
     * BufferUploader.invalidate() changes the bound VAO; forget our binding
     * unless the call came from this class.
     */
    public static void onInvalidate() {
        if (!selfInvalidating) {
            boundVao = null;
        }
    }

    /** Ring draw for a regular flush; false means the caller uploads the vanilla way. */
    public static boolean draw(final MeshData mesh) {
        // While an external region is open, regular draws take the vanilla path.
        if (external) return false;
        return draw0(mesh, false);
    }

    private static boolean draw0(final MeshData mesh, final boolean keepClear) {
        // External regions always request the ring. Regular regions request it under a pack flush,
        // or when the switch is on.
        final boolean requested = flushActive
                && (external || packFlush || GlSubmitSwitches.irisBatchRingUpload);
        if (!requested || mesh == null) return false;
        if (!RenderSystem.isOnRenderThread() || BeReplay.capturing) {
            ++fallbackDraws;
            return false;
        }
        final ShaderInstance shader = RenderSystem.getShader();
        // Only regular pack flushes accept ExtendedShader. External draws, and flushes without a
        // pack, need exactly ShaderInstance, not a subclass.
        if (packFlush && !external) {
            if (!packShaderOk(shader)) {
                ++packRefusedDraws;
                ++fallbackDraws;
                return false;
            }
        } else if (shader == null || shader.getClass() != ShaderInstance.class) {
            ++fallbackDraws;
            return false;
        }
        // The ring is created lazily by the first accepted draw, on the render thread.
        if (state == 0) init();
        if (state != 1) return false;

        GuiBlitBatch.fence();

        final MeshData.DrawState ds = mesh.drawState();
        final VertexFormat format = ds.format();
        final int stride = format.getVertexSize();
        final ByteBuffer vertices = mesh.vertexBuffer();
        final ByteBuffer indices = mesh.indexBuffer();
        final int vertexBytes = vertices.remaining();
        final int indexBytes = indices != null ? indices.remaining() : 0;
        // Sanity: a malformed mesh falls back to the vanilla path instead of
        // corrupting the ring or the draw.
        if (stride <= 0 || vertexBytes <= 0
                || (long) ds.vertexCount() * stride != vertexBytes
                || (indices != null
                && (long) ds.indexCount() * ds.indexType().bytes != indexBytes)) {
            ++fallbackDraws;
            return false;
        }

        // Reserve vertex [stride-aligned] + index [4-aligned] contiguously; a
        // range that would straddle the ring end restarts at offset 0.
        final long cur = writePos % CAPACITY;
        // Example: cur=100, stride=28, 280 vertex bytes, 60 index bytes gives vOff=112, iOff=392,
        // end=452, consumed=352.
        long vOff = alignUp(cur, stride);
        long iOff = alignUp(vOff + vertexBytes, 4);
        long end = iOff + indexBytes;
        final long consumed;
        // After a wrap, consumed also counts the skipped tail CAPACITY-cur, so writePos % CAPACITY
        // lands exactly on end.
        if (end > CAPACITY) {
            vOff = 0;
            iOff = alignUp(vertexBytes, 4);
            end = iOff + indexBytes;
            // A mesh larger than the whole ring can never fit and always falls back.
            if (end > CAPACITY) {
                ++fallbackDraws;
                return false;
            }
            consumed = (CAPACITY - cur) + end;
        } else {
            consumed = end - cur;
        }
        // Bytes from freePos to the new writePos must fit in CAPACITY. Otherwise the copy would
        // overwrite data the GPU may still be reading.
        if (writePos + consumed - freePos > CAPACITY) {
            reclaim();
            if (writePos + consumed - freePos > CAPACITY) {
                // Fence what was written so a later draw can reclaim it.
                if (writePos != fencedPos) fence();
                ++fallbackDraws;
                ++noSpaceDraws;
                if (!loggedNoSpace) {
                    loggedNoSpace = true;
                    LOGGER.info("[CTC] irisBatchRingUpload: ring full ({} MB in flight), vanilla upload for those draws", CAPACITY >> 20);
                }
                return false;
            }
        }
        // Every false return above leaves the mesh open for the caller's vanilla upload. Only this
        // path closes it.
        writePos += consumed;

        // Copy straight into the persistently mapped buffer.
        MemoryUtil.memCopy(MemoryUtil.memAddress(vertices), base + vOff, vertexBytes);
        if (indices != null) {
            MemoryUtil.memCopy(MemoryUtil.memAddress(indices), base + iOff, indexBytes);
        }

        final Vao vao = vaoFor(format);

        // Reset vanilla's buffer tracking; selfInvalidating keeps our tracked VAO binding.
        selfInvalidating = true;
        try {
            BufferUploader.invalidate();
        } finally {
            selfInvalidating = false;
        }
        if (boundVao != vao) {
            GlStateManager._glBindVertexArray(vao.id);
            boundVao = vao;
        }

        final VertexFormat.Mode mode = ds.mode();
        final int indexCount = ds.indexCount();
        final int indexType;
        final long indexOffset;
        if (indices != null) {
            // The element-array binding is part of VAO state, so it is tracked per VAO and rebound
            // only when its source changes.
            if (!vao.ringIndices) {
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, buffer);
                vao.ringIndices = true;
                vao.sequential = null; // the RS buffer is no longer attached
            }
            indexType = ds.indexType().asGLType;
            indexOffset = iOff;
        } else {
            final RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(mode);
            // Rebind when another sequential buffer is needed or the current one is too small for
            // indexCount.
            if (sequential != vao.sequential || !sequential.hasStorage(indexCount)) {
                sequential.bind(indexCount);
                vao.sequential = sequential;
                vao.ringIndices = false;
            }
            indexType = sequential.type().asGLType;
            indexOffset = 0;
        }

        mesh.close();

        shader.setDefaultUniforms(mode, RenderSystem.getModelViewMatrix(),
                RenderSystem.getProjectionMatrix(), Minecraft.getInstance().getWindow());
        shader.apply();
        // vOff is a multiple of stride, so the base vertex is exact; vOff=112 with stride 28 gives
        // base vertex 4. indexOffset is a byte offset into the bound element buffer.
        GL32C.glDrawElementsBaseVertex(mode.asGLMode, indexCount, indexType, indexOffset, (int) (vOff / stride));
        // With keepClear, ShaderKeep may leave the shader applied; otherwise clear it.
        if (!keepClear || !ShaderKeep.deferExternal(shader)) {
            shader.clear();
        } else {
            ++extKeptClears;
        }

        usedThisFlush = true;
        ++ringDraws;
        if (packFlush) ++packRingDraws;
        return true;
    }

    /**
     * Accepts a vanilla ShaderInstance or Iris's ExtendedShader, provided
     * FlushMerge approves the program.
     */
    private static boolean packShaderOk(final ShaderInstance shader) {
        if (shader == null) return false;
        if (!extendedShaderLooked) {
            extendedShaderLooked = true;
            try {
                // The lookup runs once. The class is not initialized, and when it is absent the
                // null never equals a shader's class.
                extendedShaderClass = Class.forName("net.irisshaders.iris.pipeline.programs.ExtendedShader", false,
                        IrisRingUpload.class.getClassLoader());
            } catch (final Throwable ignored) {
                extendedShaderClass = null;
            }
        }
        final Class<?> klass = shader.getClass();
        return (klass == ShaderInstance.class || klass == extendedShaderClass)
                && FlushMerge.programOk(shader);
    }

    /**
     * Rounds up to a multiple of a: alignUp(100, 28) = 112, alignUp(112, 28) = 112.
     */
    private static long alignUp(final long v, final int a) {
        final long r = v % a;
        return r == 0 ? v : v + (a - r);
    }

    private static Vao vaoFor(final VertexFormat format) {
        // One-entry cache: consecutive draws with the same format skip the map lookup.
        if (format == lastFormat) return lastVao;
        Vao vao = VAOS.get(format);
        if (vao == null) {
            vao = new Vao(GlStateManager._glGenVertexArrays());
            // New VAO: record the format's attribute layout against the ring buffer.
            selfInvalidating = true;
            try {
                BufferUploader.invalidate();
            } finally {
                selfInvalidating = false;
            }
            GlStateManager._glBindVertexArray(vao.id);
            boundVao = vao;
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            format.setupBufferState();
            // Attribute pointers stored in the VAO keep the buffer that was bound when they were
            // set, so clearing the array-buffer binding leaves them on the ring.
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            VAOS.put(format, vao);
        }
        lastFormat = format;
        lastVao = vao;
        return vao;
    }

    private static void init() {
        // Set first so any early return leaves the state poisoned-off.
        state = -1;
        try {
            final GLCapabilities caps = GL.getCapabilities();
            // Buffer storage, range mapping, base-vertex draws and fence syncs are all required;
            // without any of them the ring stays off.
            if (caps.glBufferStorage == 0 || caps.glMapBufferRange == 0
                    || caps.glDrawElementsBaseVertex == 0 || caps.glFenceSync == 0) {
                LOGGER.info("[CTC] irisBatchRingUpload unavailable (no GL buffer storage / base vertex draw)");
                return;
            }
            final int name = GlStateManager._glGenBuffers();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, name);
            // Immutable storage must be created with the same persistent and coherent flags the
            // mapping asks for.
            GL44C.glBufferStorage(GL15.GL_ARRAY_BUFFER, CAPACITY, MAP_FLAGS);
            final long ptr = GL30C.nglMapBufferRange(GL15.GL_ARRAY_BUFFER, 0, CAPACITY, MAP_FLAGS);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            if (ptr == 0) {
                RenderSystem.glDeleteBuffers(name);
                LOGGER.info("[CTC] irisBatchRingUpload unavailable (persistent map failed)");
                return;
            }
            buffer = name;
            base = ptr;
            // Positions start together at zero: nothing is in flight and nothing is fenced.
            writePos = fencedPos = freePos = 0;
            state = 1;
            LOGGER.info("[CTC] irisBatchRingUpload: {} MB persistent ring ready", CAPACITY >> 20);
        } catch (final Throwable t) {
            LOGGER.warn("[CTC] irisBatchRingUpload unavailable: {}", t.toString());
        }
    }

    private static void fence() {
        if (fenceCount >= MAX_FENCES) return; // can't track it → never overwrite what we can't prove free
        final long sync = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        // When no sync object is returned, nothing is recorded and fencedPos stays put, so a later
        // flush tries again.
        if (sync == 0) return;
        final int slot = (fenceHead + fenceCount) % MAX_FENCES;
        fenceSync[slot] = sync;
        // The fence covers every byte written up to now; once it signals, freePos may move up to
        // here.
        fenceEnd[slot] = writePos;
        ++fenceCount;
        fencedPos = writePos;
        flushesSinceFence = 0;
    }

    /** Frees ranges whose fences have signaled; stops at the first pending one (FIFO). */
    private static void reclaim() {
        while (fenceCount > 0) {
            final long sync = fenceSync[fenceHead];
            // Zero timeout: this must never stall; pending simply means "keep drawing vanilla".
            final int status = GL32C.glClientWaitSync(sync, 0, 0);
            if (status == GL32C.GL_ALREADY_SIGNALED || status == GL32C.GL_CONDITION_SATISFIED) {
                GL32C.glDeleteSync(sync);
                // Fences are placed in writePos order and reclaimed first in, first out, so
                // freePos only moves forward.
                freePos = fenceEnd[fenceHead];
                fenceHead = (fenceHead + 1) % MAX_FENCES;
                --fenceCount;
            } else {
                // A timeout just leaves the range pending. Only a failed wait turns the ring off,
                // and state never returns to 1 after that.
                if (status == GL32C.GL_WAIT_FAILED) {
                    state = -1; // disable the ring for good
                    LOGGER.warn("[CTC] irisBatchRingUpload disabled: fence wait failed");
                }
                return;
            }
        }
    }

    public static String describe() {
        return "irisBatchRingUpload=" + GlSubmitSwitches.irisBatchRingUpload
                + (state == 1 ? " (ring ready)" : (state < 0 ? " (unavailable)" : " (not started)"))
                + ", ringDraws=" + ringDraws + ", fallbackDraws=" + fallbackDraws
                + ", noSpace=" + noSpaceDraws
                + ", drawMerge ring draws=" + extDraws + " fallback=" + extFallback
                + " keptClears=" + extKeptClears
                + ", underPack=" + shadersEnabled + (KILL_SHADERS ? " (-D off)" : "")
                + " packRingDraws=" + packRingDraws + " packRefused=" + packRefusedDraws;
    }
}
