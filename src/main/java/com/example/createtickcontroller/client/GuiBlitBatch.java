package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Batches GUI sprite blits inside a status-bar scope.
 *
 * <p>While a scope is open, {@link #defer} consumes a blit and appends its quad to
 * one pooled {@link BufferBuilder}. Quads with the same atlas, the same GL state and
 * the same shader color are drawn together at {@link #flush} time; anything else
 * flushes the open batch first. {@link #fence} forces a flush before other drawing
 * that must not be reordered with the pending quads.
 *
 * <p>Any failure discards the open batch and disables batching for the session.
 */
public final class GuiBlitBatch {
    /**
     * Every failure is logged at most once, through fail(); later failures stay silent.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Flush once this many quads are pending. */
    private static final int MAX_QUADS = 4096;

    /**
     * The graphics the open scope belongs to; null when no scope is open.
     * Blits on any other graphics always decline.
     */
    private static GuiGraphics scope;

    /** Open batch; null = no recording in progress. */
    private static BufferBuilder builder;
    /** Guards {@link #flush} against re-entrance from the draw it triggers. */
    private static boolean flushing;
    /** Session disable — set at the first failure, never cleared. */
    private static boolean failed;
    /**
     * Quads in the open batch. It is reset to 0 each time the builder is cleared, so MAX_QUADS
     * counts per batch.
     */
    private static int quads;
    /**
     * Atlas of the open batch. It is set only when a new builder opens and is bound at flush time.
     */
    private static ResourceLocation tex;
    /**
     * Pooled byte storage shared by every batch. It is allocated on the first deferred blit and
     * reused after that.
     */
    private static ByteBufferBuilder bytes;

    /** GL baselines of the open batch and of the current {@link #defer} call. */
    private static final GlStateBackup BATCH_GL = new GlStateBackup();
    private static final GlStateBackup CUR_GL = new GlStateBackup();
    /** Scratch backup for the state in force OUTSIDE batch draws during {@link #flush}. */
    private static final GlStateBackup SAVED_GL = new GlStateBackup();
    /** Shader color at the open batch's first blit. */
    private static final float[] BATCH_COLOR = new float[4];

    /**
     * Running totals for the session. They are only ever incremented, never reset here.
     */
    public static long deferredQuads;
    public static long batchDraws;

    private GuiBlitBatch() {}

    /**
     * Opens the scope — the caller must call {@link #end} in a matching
     * {@code try/finally}.
     *
     * @return false when the scope could not open (disabled config, failure,
     *     nested scope) — the caller must then not call {@link #end}
     */
    public static boolean begin(GuiGraphics graphics) {
        // Scopes do not nest. A second begin while one is open returns false, so its caller must
        // not call end.
        if (failed || graphics == null || scope != null
            || !TickControllerClientConfig.statusBarBatching) {
            return false;
        }
        // Draw anything still pending from outside a scope before opening a new one.
        if (builder != null) {
            flush();
        }
        scope = graphics;
        return true;
    }

    /**
     * Closes the scope: flushes whatever is pending and clears the scope state.
     * Must be called exactly once per successful {@link #begin}.
     */
    public static void end() {
        try {
            flush();
        } finally {
            // In finally, so the scope closes even when flush throws something that is not a
            // RuntimeException or LinkageError.
            scope = null;
        }
    }

    /**
     * Records one sprite blit into the open batch. When this returns true the blit
     * was consumed and the caller must not draw it itself.
     */
    public static boolean defer(GuiGraphics graphics, ResourceLocation atlas,
        int x1, int x2, int y1, int y2, int blitOffset, float minU, float maxU, float minV, float maxV) {
        // While flushing, the draw in flush must not re-enter the batch, so the blit is declined
        // and drawn directly.
        if (graphics != scope || flushing || failed || atlas == null) {
            return false;
        }
        try {
            // Captured before the comparison. If a new batch opens, this same snapshot becomes its
            // baseline.
            GlStateManager._backupGlState(CUR_GL);
            float[] color = RenderSystem.getShaderColor();
            // Flush on anything that must NOT join the open batch: capacity, a
            // different atlas, different GL state, a different shader color.
            if (builder != null && (quads >= MAX_QUADS || !atlas.equals(tex)
                || !sameGl(CUR_GL, BATCH_GL) || color[0] != BATCH_COLOR[0] || color[1] != BATCH_COLOR[1]
                || color[2] != BATCH_COLOR[2] || color[3] != BATCH_COLOR[3])) {
                flush();
            }
            // The flush above may have failed and discarded the batch. The caller then draws this
            // blit itself.
            if (failed) {
                return false;
            }
            if (builder == null) {
                if (bytes == null) {
                    bytes = new ByteBufferBuilder(8192);
                }
                builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
                tex = atlas;
                // The baseline is the state at the batch's first blit. Later blits are compared
                // against it, not against each other.
                copyGl(CUR_GL, BATCH_GL);
                // The values are copied, and the returned array is not kept, so later color
                // changes cannot move the baseline.
                System.arraycopy(color, 0, BATCH_COLOR, 0, 4);
            }
            // Vertices are transformed by the pose at record time, so later pose pushes or pops do
            // not affect recorded quads.
            Matrix4f matrix = graphics.pose().last().pose();
            BufferBuilder buffer = builder;
            // Four vertices per quad in QUADS mode, in the order (x1,y1), (x1,y2), (x2,y2),
            // (x2,y1).
            buffer.addVertex(matrix, x1, y1, blitOffset).setUv(minU, minV);
            buffer.addVertex(matrix, x1, y2, blitOffset).setUv(minU, maxV);
            buffer.addVertex(matrix, x2, y2, blitOffset).setUv(maxU, maxV);
            buffer.addVertex(matrix, x2, y1, blitOffset).setUv(maxU, minV);
            quads++;
            deferredQuads++;
            return true;
        } catch (RuntimeException | LinkageError e) {
            fail("could not record a GUI blit", e);
            return false;
        }
    }

    /**
     * Flushes the open batch before drawing that must not be reordered with it.
     * A no-op when nothing is pending or when called off the render thread.
     */
    public static void fence() {
        if (builder != null && !flushing && RenderSystem.isOnRenderThread()) {
            flush();
        }
    }

    /** Closes the open batch (its scope stays open) and draws it under the GL state and
     * shader color it was recorded with, restoring the current ones afterwards. Draw
     * failures are contained. */
    public static void flush() {
        BufferBuilder current = builder;
        if (current == null || flushing) {
            return;
        }
        // The builder is detached before building, so a failure part-way leaves no half-drawn
        // batch behind to be flushed again.
        builder = null;
        quads = 0;
        flushing = true;
        boolean glDiff = false;
        boolean colorDiff = false;
        // Read only by the finally block, and only when colorDiff was set after these were loaded
        // with the real color.
        float red = 1f;
        float green = 1f;
        float blue = 1f;
        float alpha = 1f;
        try {
            MeshData mesh = current.build();
            // No mesh means nothing was recorded. The finally block still clears the flushing
            // flag.
            if (mesh == null) {
                return;
            }
            GlStateManager._backupGlState(SAVED_GL);
            float[] color = RenderSystem.getShaderColor();
            red = color[0];
            green = color[1];
            blue = color[2];
            alpha = color[3];
            // GL state and shader color are switched only when they differ from the batch
            // baseline, then switched back in finally.
            glDiff = !sameGl(SAVED_GL, BATCH_GL);
            colorDiff = red != BATCH_COLOR[0] || green != BATCH_COLOR[1]
                || blue != BATCH_COLOR[2] || alpha != BATCH_COLOR[3];
            if (glDiff) {
                GlStateManager._restoreGlState(BATCH_GL);
            }
            if (colorDiff) {
                RenderSystem.setShaderColor(BATCH_COLOR[0], BATCH_COLOR[1], BATCH_COLOR[2], BATCH_COLOR[3]);
            }
            RenderSystem.setShaderTexture(0, tex);
            RenderSystem.setShader(Shaders.POSITION_TEX);
            BufferUploader.drawWithShader(mesh);
            batchDraws++;
        } catch (RuntimeException | LinkageError e) {
            fail("could not draw a batch of GUI blits", e);
        } finally {
            // The nested finally clears flushing even if the restore throws. Otherwise every later
            // flush and defer would be blocked.
            try {
                if (colorDiff) {
                    RenderSystem.setShaderColor(red, green, blue, alpha);
                }
                if (glDiff) {
                    GlStateManager._restoreGlState(SAVED_GL);
                }
            } finally {
                flushing = false;
            }
        }
    }

    /** Disables batching for the session and discards the open batch. */
    private static void fail(String what, Throwable t) {
        if (!failed) {
            LOGGER.warn("[CTC] statusBarBatching disabled for this session: {}", what, t);
        }
        failed = true;
        BufferBuilder current = builder;
        builder = null;
        quads = 0;
        if (current != null) {
            try {
                // The pending mesh is built only so it can be closed and its memory returned.
                // Errors are ignored because batching is already off.
                MeshData mesh = current.build();
                if (mesh != null) {
                    mesh.close();
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Compares every GL state field that can affect how a batched quad is drawn. */
    private static boolean sameGl(GlStateBackup left, GlStateBackup right) {
        return left.blendEnabled == right.blendEnabled
            && left.blendSrcRgb == right.blendSrcRgb && left.blendDestRgb == right.blendDestRgb
            && left.blendSrcAlpha == right.blendSrcAlpha && left.blendDestAlpha == right.blendDestAlpha
            && left.depthEnabled == right.depthEnabled
            && left.depthMask == right.depthMask && left.depthFunc == right.depthFunc
            && left.cullEnabled == right.cullEnabled
            && left.polyOffsetFillEnabled == right.polyOffsetFillEnabled
            && left.polyOffsetLineEnabled == right.polyOffsetLineEnabled
            && left.polyOffsetFactor == right.polyOffsetFactor && left.polyOffsetUnits == right.polyOffsetUnits
            && left.colorLogicEnabled == right.colorLogicEnabled && left.colorLogicOp == right.colorLogicOp
            && left.stencilFuncFunc == right.stencilFuncFunc && left.stencilFuncRef == right.stencilFuncRef
            && left.stencilFuncMask == right.stencilFuncMask && left.stencilMask == right.stencilMask
            && left.stencilFail == right.stencilFail
            && left.stencilZFail == right.stencilZFail && left.stencilZPass == right.stencilZPass
            && left.scissorEnabled == right.scissorEnabled && left.colorMaskRed == right.colorMaskRed
            && left.colorMaskGreen == right.colorMaskGreen && left.colorMaskBlue == right.colorMaskBlue
            && left.colorMaskAlpha == right.colorMaskAlpha;
    }

    /**
     * Copies exactly the fields sameGl compares. A field added to one method must be added to the
     * other.
     */
    private static void copyGl(GlStateBackup source, GlStateBackup dest) {
        dest.blendEnabled = source.blendEnabled;
        dest.blendSrcRgb = source.blendSrcRgb;
        dest.blendDestRgb = source.blendDestRgb;
        dest.blendSrcAlpha = source.blendSrcAlpha;
        dest.blendDestAlpha = source.blendDestAlpha;
        dest.depthEnabled = source.depthEnabled;
        dest.depthMask = source.depthMask;
        dest.depthFunc = source.depthFunc;
        dest.cullEnabled = source.cullEnabled;
        dest.polyOffsetFillEnabled = source.polyOffsetFillEnabled;
        dest.polyOffsetLineEnabled = source.polyOffsetLineEnabled;
        dest.polyOffsetFactor = source.polyOffsetFactor;
        dest.polyOffsetUnits = source.polyOffsetUnits;
        dest.colorLogicEnabled = source.colorLogicEnabled;
        dest.colorLogicOp = source.colorLogicOp;
        dest.stencilFuncFunc = source.stencilFuncFunc;
        dest.stencilFuncRef = source.stencilFuncRef;
        dest.stencilFuncMask = source.stencilFuncMask;
        dest.stencilMask = source.stencilMask;
        dest.stencilFail = source.stencilFail;
        dest.stencilZFail = source.stencilZFail;
        dest.stencilZPass = source.stencilZPass;
        dest.scissorEnabled = source.scissorEnabled;
        dest.colorMaskRed = source.colorMaskRed;
        dest.colorMaskGreen = source.colorMaskGreen;
        dest.colorMaskBlue = source.colorMaskBlue;
        dest.colorMaskAlpha = source.colorMaskAlpha;
    }

    // Holds the shader supplier so it is created only once.
    private static final class Shaders {
        static final Supplier<ShaderInstance> POSITION_TEX = GameRenderer::getPositionTexShader;
    }

}
