/*
 * Caches the minimap's rendered pixels in an offscreen texture target and redraws them on later
 * frames while the player's position, yaw, level, status effects, GUI scale and matrices stay
 * within configured limits. begin decides each frame. When the cache is fresh, it composites the
 * cached image and the recorded mask draw, runs the in-world icon tail and returns true. Otherwise
 * it redirects drawing into the target and returns false so the minimap draws normally. During a
 * capture, the hooks captureMask, track, onBindFramebuffer and onBlendEquation record the mask and
 * the screen bounds and flag anything that cannot be reproduced. end or hudExit then finishes the
 * capture. Any unexpected condition sets failed, which disables the cache for the rest of the
 * session.
 */
package com.example.createtickcontroller.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

public final class FtbMinimapFrameCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Extra pixels added on each side of the tracked bounds before the composite quad is built.
     */
    private static final int MARGIN = 2;

    /**
     * Set between startCapture and finishCapture or abortCapture; every hook ignores calls while
     * it is false.
     */
    public static boolean capturing;
    /**
     * Once set by fail, begin frees the target and returns false on every later call.
     */
    private static boolean failed;
    private static TextureTarget target;
    private static RenderTarget mainTarget;
    /**
     * True only after a capture finished with no taint and a recognised mask; cleared by each new
     * capture, by invalidate and by any abort.
     */
    private static boolean valid;
    /**
     * Set by the hooks when a capture draw goes somewhere, or uses something, the cached texture
     * cannot reproduce.
     */
    private static boolean tainted;

    /**
     * The key fields hold the conditions of the last capture; begin compares the current frame
     * against them to judge freshness.
     */
    private static long lastRefresh;
    private static double keyX;
    private static double keyY;
    private static double keyZ;
    private static float keyYaw;
    private static int keyLevel;
    private static boolean keyEffectsEmpty;
    private static double keyGuiScale;
    private static final Matrix4f KEY_POSE = new Matrix4f();
    private static final Matrix4f KEY_MV = new Matrix4f();
    private static final Matrix4f KEY_PROJ = new Matrix4f();

    /**
     * Window-pixel bounding box of every tracked vertex in the current capture.
     */
    private static float bx0;
    private static float by0;
    private static float bx1;
    private static float by1;

    /**
     * Starts true so a composite before any successful computeQuad skips the cached quad.
     */
    private static boolean quadEmpty = true;
    private static final float[] QUAD_XYZ = new float[12];
    private static final float[] QUAD_UV = new float[8];

    private static final Matrix4f MVP = new Matrix4f();
    private static final Vector3f TMP = new Vector3f();

    /**
     * The mask fields record the first four-vertex POSITION_TEX_COLOR quad drawn during a capture,
     * with its texture, shader colour and GL state, so composite can redraw it on top of the
     * cached pixels.
     */
    private static boolean maskCaptured;
    private static final float[] MASK_XYZ = new float[12];
    private static final float[] MASK_UV = new float[8];
    private static final int[] MASK_RGBA = new int[4];
    private static int maskTexture;

    private static final float[] MASK_COLOR = new float[4];

    private static final GlStateBackup MASK_GL = new GlStateBackup();

    /**
     * GL state and shader colour saved at the end of a capture; composite restores them last, so a
     * cached frame leaves the same state a real draw did.
     */
    private static final GlStateBackup END_GL = new GlStateBackup();
    private static final float[] END_COLOR = new float[4];

    private static final GlStateBackup TMP_GL = new GlStateBackup();

    private static ByteBufferBuilder bytes;

    private static boolean reflectionResolved;
    private static MethodHandle prevX;
    private static MethodHandle prevY;
    private static MethodHandle prevZ;
    private static MethodHandle curX;
    private static MethodHandle curY;
    private static MethodHandle curZ;
    private static MethodHandle worldMatrix;
    private static MethodHandle drawInWorldIcons;
    private static MethodHandle inWorldWaypoints;

    /**
     * Counters of frames served from the cache and frames that started a new capture.
     */
    public static long cachedFrames;
    public static long refreshFrames;

    private FtbMinimapFrameCache() {
    }

    public static boolean begin(Object ftbClient, GuiGraphics graphics, DeltaTracker delta) {
        // A capture left open by a previous frame whose end hook never ran is abandoned before
        // anything else.
        if (capturing) {
            abortCapture();
        }
        if (failed || !HudPerfSwitches.ftbMinimapFrameCache) {
            if (target != null) {
                release();
            }
            return false;
        }
        double x;
        double y;
        double z;
        try {
            if (!resolve(ftbClient)) {
                return false;
            }
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            RenderTarget main = mc.getMainRenderTarget();
            if (player == null || main == null || main.width <= 0 || main.height <= 0) {
                return false;
            }
            float partialTick = delta.getGameTimeDeltaPartialTick(false);
            // The same interpolation of the client's previous and current player coordinates, so
            // the freshness test and the icon tail use identical values.
            x = Mth.lerp(partialTick, (double) prevX.invoke(ftbClient), (double) curX.invoke(ftbClient));
            y = Mth.lerp(partialTick, (double) prevY.invoke(ftbClient), (double) curY.invoke(ftbClient));
            z = Mth.lerp(partialTick, (double) prevZ.invoke(ftbClient), (double) curZ.invoke(ftbClient));
            float yaw = player.getYRot();
            // The identity hash stands in for the level object, so switching worlds forces a new
            // capture.
            int level = System.identityHashCode(mc.level);
            boolean effectsEmpty = player.getActiveEffects().isEmpty();
            double scale = mc.getWindow().getGuiScale();
            Matrix4f pose = graphics.pose().last().pose();
            Matrix4f mv = RenderSystem.getModelViewMatrix();
            Matrix4f proj = RenderSystem.getProjectionMatrix();

            long now = System.nanoTime();
            double move = HudPerfSwitches.ftbMinimapFrameMoveBlocks;
            double dx = x - keyX;
            double dy = y - keyY;
            double dz = z - keyZ;
            // For example, with a move limit of 0.5 blocks, a shift of 0.3 on both x and z gives
            // 0.18 ≤ 0.25 and stays fresh. Yaw 179 against a stored -179 wraps to a difference of
            // -2, so that also passes a 2-degree limit.
            boolean fresh = valid && target != null && main == mainTarget
                    && target.width == main.width && target.height == main.height
                    && scale == keyGuiScale
                    && level == keyLevel
                    && effectsEmpty == keyEffectsEmpty
                    && (now - lastRefresh) < HudPerfSwitches.ftbMinimapFrameMaxAgeMs * 1_000_000L
                    && (dx * dx + dy * dy + dz * dz) <= move * move
                    && Math.abs(Mth.wrapDegrees(yaw - keyYaw)) <= HudPerfSwitches.ftbMinimapFrameYawDegrees
                    && pose.equals(KEY_POSE)
                    && mv.equals(KEY_MV)
                    && proj.equals(KEY_PROJ);
            if (!fresh) {
                // Returning false lets the minimap draw this frame, and that draw now goes into
                // the target.
                startCapture(graphics, main, now, x, y, z, yaw, level, effectsEmpty, scale, pose, mv, proj);
                return false;
            }
            composite();
            cachedFrames++;
        } catch (Throwable t) {
            abortCapture();
            // capturing may still be false here while startCapture had already switched the
            // framebuffer or blend equation, so the main target is restored unconditionally.
            restoreMain();
            fail("could not prepare the cached minimap", t);
            return false;
        }
        // Runs outside the try so failures in the icon tail reach the caller instead of disabling
        // the cache.
        runTail(ftbClient, graphics, delta, x, y, z);
        return true;
    }

    private static void startCapture(GuiGraphics graphics, RenderTarget main, long now, double x, double y,
            double z, float yaw, int level, boolean effectsEmpty, double scale, Matrix4f pose,
            Matrix4f mv, Matrix4f proj) {
        valid = false;
        // Pending GUI batches are flushed first so they land on the main target, not in the
        // capture.
        graphics.flush();
        if (target == null) {
            target = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            target.setClearColor(0f, 0f, 0f, 0f);
        } else if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height, Minecraft.ON_OSX);
        }

        // The clear needs the colour and depth masks on and no scissor; the surrounding backup and
        // restore keep those changes from leaking into later drawing.
        GlStateManager._backupGlState(TMP_GL);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.disableScissor();
        target.clear(Minecraft.ON_OSX);
        GlStateManager._restoreGlState(TMP_GL);
        mainTarget = main;
        target.bindWrite(true);
        capturing = true;
        // RGB still blends additively, while alpha keeps the larger of source and destination.
        // onBlendEquation reapplies this split whenever the minimap resets to FUNC_ADD.
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_MAX);
        lastRefresh = now;
        keyX = x;
        keyY = y;
        keyZ = z;
        keyYaw = yaw;
        keyLevel = level;
        keyEffectsEmpty = effectsEmpty;
        keyGuiScale = scale;
        KEY_POSE.set(pose);
        KEY_MV.set(mv);
        KEY_PROJ.set(proj);

        // Inverted bounds let computeQuad detect a capture with no tracked vertices.
        bx0 = by0 = Float.POSITIVE_INFINITY;
        bx1 = by1 = Float.NEGATIVE_INFINITY;
        maskCaptured = false;
        tainted = false;
        refreshFrames++;
    }

    public static void captureMask(MeshData mesh) {
        // Only the first matching draw per capture is kept; any others are ignored.
        if (!capturing || maskCaptured) {
            return;
        }
        MeshData.DrawState ds = mesh.drawState();
        VertexFormat f = ds.format();
        if (f != DefaultVertexFormat.POSITION_TEX_COLOR
                || ds.mode() != VertexFormat.Mode.QUADS || ds.vertexCount() != 4) {
            return;
        }
        int stride = f.getVertexSize();
        int oPos = f.getOffset(VertexFormatElement.POSITION);
        int oUv = f.getOffset(VertexFormatElement.UV0);
        int oCol = f.getOffset(VertexFormatElement.COLOR);
        ByteBuffer b = mesh.vertexBuffer().order(ByteOrder.nativeOrder());
        for (int v = 0; v < 4; v++) {
            int base = v * stride;
            MASK_XYZ[v * 3] = b.getFloat(base + oPos);
            MASK_XYZ[v * 3 + 1] = b.getFloat(base + oPos + 4);
            MASK_XYZ[v * 3 + 2] = b.getFloat(base + oPos + 8);
            MASK_UV[v * 2] = b.getFloat(base + oUv);
            MASK_UV[v * 2 + 1] = b.getFloat(base + oUv + 4);
            // The four colour bytes are packed with the first byte highest, and composite unpacks
            // them in the same order.
            MASK_RGBA[v] = (b.get(base + oCol) & 0xFF) << 24 | (b.get(base + oCol + 1) & 0xFF) << 16
                    | (b.get(base + oCol + 2) & 0xFF) << 8 | (b.get(base + oCol + 3) & 0xFF);
        }
        maskTexture = RenderSystem.getShaderTexture(0);
        float[] c = RenderSystem.getShaderColor();
        System.arraycopy(c, 0, MASK_COLOR, 0, 4);
        // The GL state at the moment of the mask draw is saved so composite can repeat the draw
        // under identical blending.
        GlStateManager._backupGlState(MASK_GL);
        maskCaptured = true;
    }

    /**
     * Each vertex is projected with the current projection times model-view into target pixels.
     * For example, NDC x = -1 maps to 0 and x = 1 maps to the target width. A format without a
     * position, a NaN coordinate (px != px) or any runtime error taints the capture.
     */
    public static void track(MeshData mesh) {
        if (!capturing || tainted) {
            return;
        }
        try {
            MeshData.DrawState ds = mesh.drawState();
            VertexFormat f = ds.format();
            if (!f.contains(VertexFormatElement.POSITION)) {
                tainted = true;
                return;
            }
            int stride = f.getVertexSize();
            int oPos = f.getOffset(VertexFormatElement.POSITION);
            int vc = ds.vertexCount();
            ByteBuffer b = mesh.vertexBuffer().order(ByteOrder.nativeOrder());

            MVP.set(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            float w = target.width;
            float h = target.height;
            for (int v = 0; v < vc; v++) {
                int base = v * stride + oPos;
                MVP.transformProject(b.getFloat(base), b.getFloat(base + 4), b.getFloat(base + 8), TMP);
                float px = (TMP.x + 1f) * 0.5f * w;
                float py = (TMP.y + 1f) * 0.5f * h;
                if (px != px || py != py) {
                    tainted = true;
                    return;
                }
                if (px < bx0) bx0 = px;
                if (px > bx1) bx1 = px;
                if (py < by0) by0 = py;
                if (py > by1) by1 = py;
            }
        } catch (RuntimeException e) {
            tainted = true;
        }
    }

    /**
     * Binding any framebuffer other than the target, including while none exists, would send
     * minimap drawing outside the capture, so it taints.
     */
    public static void onBindFramebuffer(int glTarget, int framebuffer) {
        if ((glTarget == GL30.GL_FRAMEBUFFER || glTarget == GL30.GL_DRAW_FRAMEBUFFER)
                && (target == null || framebuffer != target.frameBufferId)) {
            tainted = true;
        }
    }

    /**
     * A reset to FUNC_ADD is replaced with the add/max split so alpha keeps accumulating by
     * maximum; any other equation taints.
     */
    public static void onBlendEquation(int mode) {
        if (mode == GL14.GL_FUNC_ADD) {
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_MAX);
        } else {
            tainted = true;
        }
    }

    public static void end(GuiGraphics graphics) {
        if (!capturing) {
            return;
        }
        try {
            finishCapture(graphics);
        } catch (Throwable t) {
            abortCapture();
            fail("could not composite the cached minimap", t);
        }
    }

    private static void finishCapture(GuiGraphics graphics) {
        // The minimap's remaining batches must reach the target before the blend equation and
        // framebuffer are switched back.
        graphics.flush();
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        capturing = false;

        GlStateManager._backupGlState(END_GL);
        float[] c = RenderSystem.getShaderColor();
        System.arraycopy(c, 0, END_COLOR, 0, 4);
        mainTarget.bindWrite(true);

        computeQuad();
        boolean usable = !tainted && maskCaptured;
        // The composite runs even for an unusable capture, so this frame still shows the minimap
        // drawn into the target.
        composite();
        if (usable) {
            valid = true;
        } else {
            fail(tainted
                    ? "the minimap drew off-screen or with an unexpected format during the capture"
                    : "the minimap mask draw was not recognised", null);
        }
    }

    /**
     * Called when HUD rendering leaves while a capture is still open. After a normal return the
     * end hook was missed, so the frame is finished and the cache disabled. After an abnormal exit
     * the capture is only dropped, and the next frame recaptures.
     */
    public static void hudExit(GuiGraphics graphics, boolean normalReturn) {
        if (!capturing) {
            return;
        }
        if (normalReturn) {
            try {
                finishCapture(graphics);
            } catch (Throwable t) {
                abortCapture();
            }
            fail("the end of the minimap section was not detected (renderHud changed?)", null);
        } else {
            abortCapture();
            valid = false;
        }
    }

    /**
     * The tracked pixel rectangle is widened by MARGIN and clamped to the target. For example,
     * bounds 10.4..50.6 in a 100-pixel-wide target give x0 = 8 and x1 = 53. The corners are mapped
     * back through the inverse of the stored projection times model-view at NDC depth 0, and UVs
     * are the pixel coordinates divided by the target size.
     */
    private static void computeQuad() {
        int w = target.width;
        int h = target.height;
        if (bx1 < bx0 || by1 < by0) {
            quadEmpty = true;
            return;
        }
        int x0 = Math.max(0, Mth.floor(bx0) - MARGIN);
        int y0 = Math.max(0, Mth.floor(by0) - MARGIN);
        int x1 = Math.min(w, Mth.ceil(bx1) + MARGIN);
        int y1 = Math.min(h, Mth.ceil(by1) + MARGIN);
        if (x1 <= x0 || y1 <= y0) {
            quadEmpty = true;
            return;
        }
        // The stored matrices equal the current ones on a fresh frame, because begin requires
        // that, so the quad lands where the pixels were captured.
        MVP.set(KEY_PROJ).mul(KEY_MV).invert();
        int[] xs = {x0, x0, x1, x1};
        int[] ys = {y1, y0, y0, y1};
        for (int v = 0; v < 4; v++) {
            MVP.transformProject(xs[v] * 2f / w - 1f, ys[v] * 2f / h - 1f, 0f, TMP);
            QUAD_XYZ[v * 3] = TMP.x;
            QUAD_XYZ[v * 3 + 1] = TMP.y;
            QUAD_XYZ[v * 3 + 2] = TMP.z;
            QUAD_UV[v * 2] = (float) xs[v] / w;
            QUAD_UV[v * 2 + 1] = (float) ys[v] / h;
        }
        quadEmpty = false;
    }

    /**
     * Draws the cached rectangle with ONE, ONE_MINUS_SRC_ALPHA blending and depth testing off. It
     * then redraws the recorded mask quad under its captured GL state, texture and colour, and
     * finally restores the end-of-capture state.
     */
    private static void composite() {
        if (bytes == null) {
            bytes = new ByteBufferBuilder(512);
        }
        if (!quadEmpty) {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, target.getColorTextureId());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.disableDepthTest();
            RenderSystem.colorMask(true, true, true, true);
            BufferBuilder bb = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            for (int v = 0; v < 4; v++) {
                bb.addVertex(QUAD_XYZ[v * 3], QUAD_XYZ[v * 3 + 1], QUAD_XYZ[v * 3 + 2])
                        .setUv(QUAD_UV[v * 2], QUAD_UV[v * 2 + 1]);
            }
            BufferUploader.drawWithShader(bb.buildOrThrow());
        }
        if (maskCaptured) {
            GlStateManager._restoreGlState(MASK_GL);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, maskTexture);
            RenderSystem.setShaderColor(MASK_COLOR[0], MASK_COLOR[1], MASK_COLOR[2], MASK_COLOR[3]);
            BufferBuilder bb = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int v = 0; v < 4; v++) {
                int col = MASK_RGBA[v];
                bb.addVertex(MASK_XYZ[v * 3], MASK_XYZ[v * 3 + 1], MASK_XYZ[v * 3 + 2])
                        .setUv(MASK_UV[v * 2], MASK_UV[v * 2 + 1])
                        .setColor(col >>> 24, (col >>> 16) & 0xFF, (col >>> 8) & 0xFF, col & 0xFF);
            }
            BufferUploader.drawWithShader(bb.buildOrThrow());
        }
        GlStateManager._restoreGlState(END_GL);
        RenderSystem.setShaderColor(END_COLOR[0], END_COLOR[1], END_COLOR[2], END_COLOR[3]);

    }

    /**
     * Only the in-world icon part of the minimap is redrawn on cached frames, and only when the
     * world matrix field is set and the in-world waypoints setting returns TRUE. Unchecked
     * exceptions pass through unchanged; checked ones are wrapped.
     */
    private static void runTail(Object ftbClient, GuiGraphics graphics, DeltaTracker delta, double x, double y, double z) {
        RenderSystem.enableDepthTest();
        try {
            if ((Object) worldMatrix.invoke(ftbClient) != null
                    && Boolean.TRUE.equals((Object) inWorldWaypoints.invoke())) {
                Minecraft mc = Minecraft.getInstance();
                drawInWorldIcons.invoke(ftbClient, mc, graphics, delta, x, y, z,
                        mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Resolution happens once; a missing field, method or config class disables the cache through
     * fail.
     */
    private static boolean resolve(Object ftbClient) {
        if (reflectionResolved) {
            return true;
        }
        try {
            Class<?> c = ftbClient.getClass();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            prevX = getter(lookup, c, "prevPlayerX");
            prevY = getter(lookup, c, "prevPlayerY");
            prevZ = getter(lookup, c, "prevPlayerZ");
            curX = getter(lookup, c, "currentPlayerX");
            curY = getter(lookup, c, "currentPlayerY");
            curZ = getter(lookup, c, "currentPlayerZ");
            worldMatrix = getter(lookup, c, "worldMatrix");

            Method draw = c.getDeclaredMethod("drawInWorldIcons", Minecraft.class, GuiGraphics.class,
                    DeltaTracker.class, double.class, double.class, double.class, int.class, int.class);
            draw.setAccessible(true);
            drawInWorldIcons = lookup.unreflect(draw).asType(MethodType.methodType(void.class,
                    Object.class, Minecraft.class, GuiGraphics.class, DeltaTracker.class,
                    double.class, double.class, double.class, int.class, int.class));

            Class<?> cfg = Class.forName("dev.ftb.mods.ftbchunks.client.FTBChunksClientConfig", false, c.getClassLoader());
            Object value = cfg.getField("IN_WORLD_WAYPOINTS").get(null);
            Method get = value.getClass().getMethod("get");
            get.setAccessible(true);
            // The handle is bound to the config value, so invoke takes no arguments and returns
            // the setting as an Object.
            inWorldWaypoints = lookup.unreflect(get).bindTo(value).asType(MethodType.methodType(Object.class));
            reflectionResolved = true;
            return true;
        } catch (Throwable t) {
            fail("unexpected FTB Chunks layout", t);
            return false;
        }
    }

    private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> c, String name)
            throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The handle is adapted to (Object) returning the primitive type or Object, so casts such
        // as (double) prevX.invoke(ftbClient) in begin match its exact type.
        return lookup.unreflectGetter(f)
                .asType(MethodType.methodType(f.getType().isPrimitive() ? f.getType() : Object.class, Object.class));
    }

    /**
     * Runtime errors during cleanup are swallowed so they cannot hide the failure that caused the
     * abort. If no main target was recorded, the game's main target is used instead.
     */
    private static void abortCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        valid = false;
        try {
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            RenderTarget main = mainTarget != null ? mainTarget : Minecraft.getInstance().getMainRenderTarget();
            main.bindWrite(true);
        } catch (RuntimeException ignored) {
        }
    }

    private static void restoreMain() {
        try {
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        } catch (RuntimeException ignored) {
        }
    }

    private static void release() {
        valid = false;
        mainTarget = null;
        if (target != null) {
            try {
                target.destroyBuffers();
            } catch (RuntimeException ignored) {
            }
            target = null;
        }
    }

    /**
     * Forces the next begin to capture again without disabling the cache.
     */
    public static void invalidate() {
        valid = false;
    }

    /**
     * Only the first failure is logged. The log includes the exception when one is given.
     */
    private static void fail(String what, Throwable t) {
        if (failed) {
            return;
        }
        failed = true;
        abortCapture();
        release();
        if (t != null) {
            LOGGER.warn("[CTC] FTB minimap frame cache disabled for this session: {}", what, t);
        } else {
            LOGGER.warn("[CTC] FTB minimap frame cache disabled for this session: {}", what);
        }
    }
}
