package com.example.createtickcontroller.client.drawmerge;

import com.example.createtickcontroller.mixin.client.DrawMergeByteBufferBuilderAccessor;
import com.example.createtickcontroller.mixin.client.DrawMergeRenderSystemAccessor;
import com.example.createtickcontroller.mixin.client.MeshDataIndexBufferAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * The safety net for the merging path. Now and then it draws a group twice
 * - once member by member, once merged - and compares the two with
 * glReadPixels, colour and depth both. If a single pixel differs the path
 * switches itself off for the rest of the session. The merged image is the
 * one left on screen.
 * <p>
 * It costs a colour plus a depth copy and two read-backs, so it runs at a low
 * rate: automatic checks are spaced with capped exponential backoff.
 */
public final class DrawMergeVerify {
    /** Number of automatic checks per session. Settable while running. */
    public static volatile int autoSamples = 3;

    private static int autoDone;
    private static long nextAutoNanos;
    /**
     * Seconds from the system property, in nanoseconds. For example "2.5" gives 2,500,000,000.
     * Unset, unparseable or negative gives 0, which turns periodic mode off.
     */
    private static final long PERIOD_NANOS =
            (long) (1e9 * parseSeconds(System.getProperty("ctc.drawMerge.verifyEverySec")));
    private static long nextPeriodic;

    /** Pending one-shot check requests. */
    public static volatile int requested;

    public static long checks;
    public static long mismatches;
    /** Checks that were skipped because the state could not be verified. */
    public static long skipped;
    private static String lastResult = "none";

    private static TextureTarget saved;
    private static ByteBuffer colorA;
    private static ByteBuffer depthA;
    private static ByteBuffer colorB;
    private static ByteBuffer depthB;
    private static ByteBufferBuilder scratch;

    private DrawMergeVerify() {
    }

    /**
     * Never throws. A missing, unparseable or negative value becomes 0.0.
     */
    private static double parseSeconds(String raw) {
        try {
            return raw == null ? 0.0 : Math.max(0.0, Double.parseDouble(raw));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Order matters: an explicit request wins over both schedules. A positive period replaces the
     * auto-sample schedule entirely. Periodic mode raises requested, so verifyAndDraw consumes it
     * as a request and does not count an auto sample.
     */
    static boolean wanted() {
        if (DrawMerge.orderCount <= DrawMerge.slotCount) {
            return false; // nothing was merged, comparing a draw with itself proves nothing
        }
        if (requested > 0) {
            return true;
        }
        if (PERIOD_NANOS > 0L) {
            long now = System.nanoTime();
            // nextPeriodic starts at 0, so the first merged frame in periodic mode is checked at
            // once.
            if (now < nextPeriodic) {
                return false;
            }
            nextPeriodic = now + PERIOD_NANOS;
            requested = 1;
            return true;
        }
        if (autoDone >= autoSamples) {
            return false;
        }
        long now = System.nanoTime();
        // The first call only arms the schedule, so no auto-check runs in the first 30 seconds.
        if (nextAutoNanos == 0L) {
            nextAutoNanos = now + 30_000_000_000L; // grace period before the first auto-check
            return false;
        }
        return now >= nextAutoNanos;
    }

    /**
     * Redraws the group both ways, compares, and leaves the merged image on
     * screen. A mismatch (and only a mismatch) disables the path for the session.
     */
    static void verifyAndDraw() {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width;
        int h = main.height;
        if (!preconditions(main)) {
            // State that cannot be verified: count the skip and draw merged.
            skipped++;
            DrawMerge.drawGroups();
            return;
        }
        // The request or sample is consumed before any GL work, so a failed copy below still uses
        // it up.
        if (requested > 0) {
            requested--;
        } else {
            autoDone++;
            // Gap after the n-th check is 30 s << min(n, 5): 60, 120, 240, 480, then 960 s from
            // then on.
            nextAutoNanos = System.nanoTime() + (30_000_000_000L << Math.min(autoDone, 5));
        }

        // Captured because every blit and read rebinds framebuffers; bindMain restores this
        // viewport afterwards.
        int vx = GlStateManager.Viewport.x();
        int vy = GlStateManager.Viewport.y();
        int vw = GlStateManager.Viewport.width();
        int vh = GlStateManager.Viewport.height();

        // release() clears saved at the end of every check, so this branch runs on each check.
        // Each buffer is w*h*4 bytes: RGBA8 colour and float depth are both 4 bytes per pixel. At
        // 1920x1080 that is 8,294,400 bytes each.
        if (saved == null || saved.width != w || saved.height != h) {
            if (saved != null) {
                saved.destroyBuffers();
            }
            saved = new TextureTarget(w, h, true, Minecraft.ON_OSX);
            colorA = realloc(colorA, w * h * 4);
            depthA = realloc(depthA, w * h * 4);
            colorB = realloc(colorB, w * h * 4);
            depthB = realloc(depthB, w * h * 4);
        }
        // The depth blit needs matching depth formats in GL, so saved carries stencil whenever
        // main does.
        if (main.isStencilEnabled() && !saved.isStencilEnabled()) {
            saved.enableStencil();
        }
        // Drain stale errors first, so one from elsewhere does not read as this
        // copy failing.
        while (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
            // discarded: it is not ours to act on
        }

        // copy-out, member draws, read, then copy the original back, merged draw, read again
        blit(main.frameBufferId, saved.frameBufferId, w, h);
        // The blit left the read and draw framebuffers on saved; member draws must land in main.
        bindMain(main, vx, vy, vw, vh);
        if (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
            // A failed copy is an input that cannot be verified, not geometry
            // that cannot be merged: skip this one check, keep the path.
            skipped++;
            lastResult = "skipped: framebuffer copy failed";
            release();
            bindMain(main, vx, vy, vw, vh);
            DrawMerge.drawGroups();
            return;
        }

        // Replay the recorded sampler bindings at the member positions they were
        // recorded at, then draw each member on its own.
        Set<String> types = new LinkedHashSet<>();
        // Relies on texLogPos being non-decreasing. Entries recorded at position k or earlier are
        // applied before member k is drawn.
        int log = 0;
        for (int k = 0; k < DrawMerge.orderCount; k++) {
            while (log < DrawMerge.texLogCount && DrawMerge.texLogPos[log] <= k) {
                RenderSystem.setShaderTexture(DrawMerge.texLogSlot[log], DrawMerge.texLogVal[log]);
                log++;
            }
            // The slot index is in the high 16 bits and the member index in the low 16. For
            // example 0x00030002 is slot 3, member 2.
            int code = DrawMerge.order[k];
            DrawMerge.Slot slot = DrawMerge.slot(code >>> 16);
            drawMember(slot, code & 0xFFFF);
            types.add(DrawMergeTypes.name(slot.type));
        }
        // Entries recorded after the last member are still applied, so both passes end with the
        // same sampler state.
        while (log < DrawMerge.texLogCount) {
            RenderSystem.setShaderTexture(DrawMerge.texLogSlot[log], DrawMerge.texLogVal[log]);
            log++;
        }
        // Snapshot of the shader textures bound after the member-by-member replay.
        DrawMerge.verifyTex = DrawMergeRenderSystemAccessor.createTickController$shaderTextures().clone();
        read(main, w, h, colorA, depthA);
        // Restores the pre-draw image, so the merged draw starts from the same pixels the member
        // replay started from.
        blit(saved.frameBufferId, main.frameBufferId, w, h);
        bindMain(main, vx, vy, vw, vh);

        // Drawn last, so this is the image left on screen.
        DrawMerge.drawGroups();

        read(main, w, h, colorB, depthB);
        bindMain(main, vx, vy, vw, vh);

        long diffColor = diff(colorA, colorB, w * h);
        long diffDepth = diff(depthA, depthB, w * h);
        release();
        bindMain(main, vx, vy, vw, vh);

        checks++;
        lastResult = String.format(Locale.ROOT, "%d batches in %d draws: %d colour / %d depth pixels differ",
                DrawMerge.orderCount, DrawMerge.slotCount, diffColor, diffDepth);
        // Any nonzero count disables the path. Depth is compared bit for bit as floats, so tiny
        // depth differences count too.
        if (diffColor != 0L || diffDepth != 0L) {
            mismatches++;
            DrawMerge.disabledReason = "pixel check failed (" + lastResult + ")";
            DrawMerge.LOGGER.warn("[CTC] drawMerge pixel check FAILED, off for the session: {}; types: {}",
                    lastResult, types);
        } else {
            DrawMerge.LOGGER.info("[CTC] drawMerge pixel check ok: {}", lastResult);
        }
    }

    private static boolean preconditions(RenderTarget main) {
        // Depth is read back and compared, so a target without depth cannot be checked.
        if (main == null || main.frameBufferId <= 0 || !main.useDepth) {
            return false;
        }
        // Member draws go to whatever framebuffer is bound, so it must already be main.
        if (GlStateManager.getBoundFramebuffer() != main.frameBufferId) {
            return false;
        }
        // The scissor test also limits glBlitFramebuffer, so the full-frame copy would be partial.
        if (GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST)) {
            // Skip the check, never disable the path over it.
            return false;
        }
        // With a pixel pack buffer bound, glReadPixels writes into that buffer object instead of
        // the client buffers.
        return GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING) == 0;
    }

    private static void release() {
        if (saved != null) {
            saved.destroyBuffers();
            saved = null;
        }
        colorA = free(colorA);
        depthA = free(depthA);
        colorB = free(colorB);
        depthB = free(depthB);
        if (scratch != null) {
            scratch.close();
            scratch = null;
        }
    }

    /**
     * Returns null so the caller can clear its field in the same statement.
     */
    private static ByteBuffer free(ByteBuffer b) {
        if (b != null) {
            MemoryUtil.memFree(b);
        }
        return null;
    }

    private static ByteBuffer realloc(ByteBuffer b, int bytes) {
        if (b != null) {
            MemoryUtil.memFree(b);
        }
        return MemoryUtil.memAlloc(bytes);
    }

    private static void blit(int from, int to, int w, int h) {
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, from);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, to);
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h,
                GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT, GL11C.GL_NEAREST);
    }

    private static void bindMain(RenderTarget main, int vx, int vy, int vw, int vh) {
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._viewport(vx, vy, vw, vh);
    }

    private static void read(RenderTarget main, int w, int h, ByteBuffer color, ByteBuffer depth) {
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.frameBufferId);
        // Keeps each row exactly w*4 bytes, matching the w*h*4 buffer size for both formats.
        GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
        // Rewinds the position to 0, so the read fills each buffer from its start.
        color.clear();
        depth.clear();
        GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, color);
        GL11C.glReadPixels(0, 0, w, h, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, depth);
    }

    /** Exact comparison, bit for bit: returns the number of 4-byte pixels that differ. */
    private static long diff(ByteBuffer a, ByteBuffer b, int pixels) {
        // The addresses include the buffer position, which read() left at 0.
        long pa = MemoryUtil.memAddress(a);
        long pb = MemoryUtil.memAddress(b);
        long n = 0L;
        for (int i = 0; i < pixels; i++) {
            if (MemoryUtil.memGetInt(pa + 4L * i) != MemoryUtil.memGetInt(pb + 4L * i)) {
                n++;
            }
        }
        return n;
    }

    /** Draws one member on its own through the checked draw path. */
    private static void drawMember(DrawMerge.Slot slot, int m) {
        if (scratch == null) {
            // Reused by every member of a check and closed in release().
            scratch = new ByteBufferBuilder(256 * 1024);
        }
        int vc = slot.mVertexCount[m];
        // For example, 4 vertices at a stride of 32 give 128 bytes.
        int bytes = vc * slot.stride;
        // Copy only this member's vertex bytes.
        long src = ((DrawMergeByteBufferBuilderAccessor) slot.vtx).createTickController$pointer()
                + (long) slot.mVertexStart[m] * slot.stride;
        long dst = scratch.reserve(bytes);
        MemoryUtil.memCopy(src, dst, bytes);
        ByteBufferBuilder.Result vres = scratch.build();

        // A negative index offset means the member has no recorded indices; least(vc) picks the
        // smallest index type that fits its vertex count.
        boolean indexed = slot.mIndexOffset[m] >= 0L;
        VertexFormat.IndexType type = !indexed
                ? VertexFormat.IndexType.least(vc)
                : slot.mIndexBytes[m] == 2 ? VertexFormat.IndexType.SHORT : VertexFormat.IndexType.INT;
        MeshData mesh = new MeshData(vres,
                new MeshData.DrawState(slot.format, vc, slot.mIndexCount[m], slot.mode, type));
        if (indexed) {
            // Range m to m+1 covers only this member's indices.
            ByteBufferBuilder.Result ires = DrawMerge.buildIndices(slot, m, m + 1, type);
            ((MeshDataIndexBufferAccessor) (Object) mesh).createTickController$setIndexBuffer(ires);
        }
        DrawMerge.drawChecked(slot, mesh);
    }

    public static String describe() {
        return checks + " checks, " + mismatches + " failed"
                + (skipped > 0 ? ", " + skipped + " skipped" : "")
                + " (last: " + lastResult + ')';
    }
}
