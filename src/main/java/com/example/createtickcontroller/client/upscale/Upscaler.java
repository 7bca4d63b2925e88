package com.example.createtickcontroller.client.upscale;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * World-only spatial upscaler: the world is drawn at a reduced internal resolution and
 * scaled back to the window target afterwards.
 *
 * <p>{@link #beginLevel} redirects world rendering into a smaller {@link TextureTarget}
 * with color and depth attachments. {@link #endLevel} runs a fullscreen pass from it onto
 * the real target:
 * <ul>
 *     <li><b>FSR 1</b>: EASU ({@code ctc_upscale_easu}), optionally followed by RCAS
 *     ({@code ctc_upscale_rcas}) through an output-sized intermediate when sharpness is
 *     above 0.</li>
 *     <li>otherwise one pass of {@code ctc_upscale_bilinear}. Bilinear is also the fallback
 *     when the EASU program did not link.</li>
 * </ul>
 * Afterwards {@link RenderTarget#copyDepthFrom} copies the internal depth into the real
 * target (unless {@code -Dctc.renderScale.depthCopy=false}).
 *
 * <p>The effect is skipped (the world renders at full size) while the shaders are not
 * loaded, during panorama screenshots, with Fabulous graphics without a shader pack, while
 * Veil dynamic buffers are active, and with a shader pack on an Iris build without the
 * depth re-attach fix. The first failure of the passes turns it off for the session.
 */
public final class Upscaler {

    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    /** JVM kill switch: {@code -Dctc.renderScale=false} ignores the config for this session. */
    public static final boolean KILL =
            "false".equalsIgnoreCase(System.getProperty("ctc.renderScale", "true"));

    /** Default on: copies the internal depth into the real target after the upscale.
     * Set {@code -Dctc.renderScale.depthCopy=false} to skip the copy. */
    private static final boolean DEPTH_COPY =
            !"false".equalsIgnoreCase(System.getProperty("ctc.renderScale.depthCopy", "true"));

    /** Debug-only render-dimension alignment: {@code -Dctc.renderScale.align=8} rounds the
     * internal world size down to a multiple of N. Default 1 = no change. */
    private static final int ALIGN = Math.max(1, Integer.getInteger("ctc.renderScale.align", 1));

    // ========== settings written from GUI thread / auto ticker ==========

    /** Percent of window pixels: the live value. Range 50..100, 100 is the passthrough. */
    public static volatile int percent = 100;
    /** Live filter value. */
    public static volatile RenderScaleFilter filter = RenderScaleFilter.FSR1;
    /** Live slider value: 0..100 map to the 2.0..0.0 stops of the RCAS sharpness. */
    public static volatile int sharpness = 50;
    /** Last values applied from the config file; divergence from the live fields means the
     * control panel is showing the slider state, not the file. */
    public static volatile int filePercent = 100;
    public static volatile RenderScaleFilter fileFilter = RenderScaleFilter.FSR1;
    public static volatile int fileSharpness = 50;

    // ========== render-thread state ==========

    private static ShaderInstance easu;
    private static ShaderInstance rcas;
    private static ShaderInstance bilinear;
    // the shader programs actually came up as linked GL programs: this decides FSR vs
    // bilinear (and whether RCAS runs at all).
    private static boolean easuOk;
    private static boolean rcasOk;
    private static boolean bilinearOk;
    // the link check runs once on the render thread after the shaders were (re)registered
    private static boolean linkChecked;
    // last registration failure, kept so the status line can say WHY the filter is off
    private static String shaderError;

    /** The sized internal world target while world rendering is redirected into it;
     * {@code null} outside of that window (beginLevel sets, endLevel clears). */
    public static RenderTarget scaledTarget;
    /** Bumped whenever the internal targets are created, resized or freed, or scaling
     * turns on or off. */
    public static volatile int generation;

    private static TextureTarget world;       // scaled internal target, resized lazily
    private static TextureTarget sharpenTarget; // FSR1 intermediate (and only it)
    private static RenderTarget real;         // the target beginLevel displaced

    // whether the previous level was scaled; a change bumps the generation
    private static boolean wasScaling;

    // GL-error gating around the passes, first N active frames only; zero overhead after.
    private static final int GL_CHECK_FRAMES = 8;
    private static int glCheckFrames;
    private static int checkedGeneration = -1;

    // broken (session-permanent): first crash turns the effect off until restart.
    private static String broken;
    private static String lastSkip;    // dedupes the once-per-state skip message

    // telemetry
    private static long scaledFrames;
    private static long skippedFrames;
    private static int lastInW, lastInH, lastOutW, lastOutH;
    private static String lastPath = "-"; // "FSR 1 EASU + RCAS 50%" / "FSR 1 EASU" / "bilinear"

    private Upscaler() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterShadersEvent.class, Upscaler::onRegisterShaders);
    }

    private static void onRegisterShaders(RegisterShadersEvent event) {
        // Cleared on each reload so the status line only shows errors from the latest
        // registration.
        shaderError = null;
        linkChecked = false; // a reload rebuilt the programs this session may have judged
        load(event, "ctc_upscale_easu", s -> easu = s);
        load(event, "ctc_upscale_rcas", s -> rcas = s);
        load(event, "ctc_upscale_bilinear", s -> bilinear = s);
    }

    private static void load(RegisterShadersEvent event, String name, Consumer<ShaderInstance> sink) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("createtickcontroller", name),
                            DefaultVertexFormat.BLIT_SCREEN),
                    sink);
        } catch (Throwable t) {
            // The sink gets null so a program from an earlier reload is not kept. linked(null)
            // then reports it as not linked.
            sink.accept(null);
            shaderError = name + ": " + t;
            LOGGER.error("[CTC] renderScale: shader {} failed to load, its filter stays off: {}",
                    name, t.toString());
        }
    }

    /** Sets the live values (clamped) and records the values from the config file. */
    public static void applyConfig(int runtimePercent, RenderScaleFilter runtimeFilter, int runtimeSharpness,
                                   int pct, RenderScaleFilter f, int sharp) {
        // Live values are clamped and a null filter becomes FSR1. The file values are stored as
        // given.
        percent = Math.max(50, Math.min(100, runtimePercent));
        filter = runtimeFilter != null ? runtimeFilter : RenderScaleFilter.FSR1;
        sharpness = Math.max(0, Math.min(100, runtimeSharpness));
        filePercent = pct;
        fileFilter = f;
        fileSharpness = sharp;
    }

    /** Called right before the world is rendered. */
    public static void beginLevel() {
        if (UpscaleGpuTimer.on) UpscaleGpuTimer.beginLevel();
        // Cleared up front so a skipped level leaves active() false and endLevel does nothing.
        scaledTarget = null;
        real = null;
        // the scale that actually applies this level: auto mode's current value, otherwise
        // the live setting.
        int percent = RenderScaleAuto.on() ? RenderScaleAuto.current : Upscaler.percent;
        if (KILL || broken != null || percent >= 100) {
            idle();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        String skip = skipReason(mc);
        if (skip != null) {
            skippedFrames++;
            // Logged once per distinct reason. lastSkip is reset when a level is scaled, so the
            // same reason logs again after a scaled stretch. skippedFrames still counts every
            // skipped level.
            if (!skip.equals(lastSkip)) {
                LOGGER.info("[CTC] renderScale {}% not applied: {}", percent, skip);
            }
            lastSkip = skip;
            idle();
            return;
        }
        lastSkip = null;

        Window win = mc.getWindow();
        int ww = win.getWidth();
        int wh = win.getHeight();
        // Rounded to the nearest pixel and floored at 1 so a tiny window never yields a zero-sized
        // target. Example: 1920x1080 at 67% gives round(1286.4)=1286 by round(723.6)=724.
        int sw = Math.max(1, Math.round((ww * percent) / 100.0f));
        int sh = Math.max(1, Math.round((wh * percent) / 100.0f));
        if (ALIGN > 1) {
            // Rounds down to a multiple of ALIGN but never below ALIGN itself. Example with ALIGN
            // 8: 1286x724 becomes 1280x720.
            sw = Math.max(ALIGN, (sw / ALIGN) * ALIGN);
            sh = Math.max(ALIGN, (sh / ALIGN) * ALIGN);
        }
        // Only skips when neither side shrank. Example: a 50 px wide window at 99% rounds
        // round(49.5) back up to 50. If just one side shrinks, the level is still scaled.
        if (sw >= ww && sh >= wh) {
            idle();
            return; // nothing left to scale after rounding
        }

        RenderTarget main = mc.getMainRenderTarget();
        try {
            if (world == null) {
                world = new TextureTarget(sw, sh, true, Minecraft.ON_OSX);
                world.setClearColor(0f, 0f, 0f, 0f);
                generation++;
            } else if (world.width != sw || world.height != sh) {
                world.resize(sw, sh, Minecraft.ON_OSX);
                generation++;
            }
            // Stencil is mirrored from the main target and never turned off again once enabled.
            if (main.isStencilEnabled() && !world.isStencilEnabled()) {
                world.enableStencil();
                generation++;
            }
            // the upscale passes sample the world target linearly
            if (world.filterMode != GL11.GL_LINEAR) world.setFilterMode(GL11.GL_LINEAR);
        } catch (Throwable t) {
            fail("world target " + sw + "x" + sh, t);
            return;
        }
        // Turning scaling on or off bumps the generation, which also re-arms the GL error check
        // below.
        if (!wasScaling) {
            // scaling (re)turned on
            wasScaling = true;
            generation++;
        }
        // checkedGeneration starts at -1, so the very first scaled level always gets the GL error
        // check.
        if (generation != checkedGeneration) {
            // a fresh set of targets: re-verify the first frames for GL errors
            checkedGeneration = generation;
            glCheckFrames = GL_CHECK_FRAMES;
        }

        real = main;
        scaledTarget = world;
        lastInW = sw;
        lastInH = sh;
        lastOutW = main.width;
        lastOutH = main.height;
        // The viewport follows the internal size, so the world draws into the whole small target.
        world.bindWrite(true); // viewport follows into the smaller size
    }

    /** Called right after the world was rendered. */
    public static void endLevel() {
        RenderTarget src = scaledTarget;
        // The timer learns whether this level was scaled before the early return.
        if (UpscaleGpuTimer.on) UpscaleGpuTimer.endLevel(src != null);
        if (src == null) return;
        // Both redirect fields are cleared before the passes run, so a throw inside upscale cannot
        // leave world rendering redirected. The local dst still allows the rebind below.
        scaledTarget = null;
        RenderTarget dst = real;
        real = null;

        boolean check = glCheckFrames > 0;
        try {
            if (check) {
                glCheckFrames--;
                // drain stale errors so only our passes can trip the check below
                for (int i = 0; i < 16 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) {
                    // drain
                }
            }
            upscale(src, dst);
            // The copy runs after the colour passes. The bindWrite at the end of endLevel makes
            // dst the draw target again, with its viewport, whatever the copy left bound.
            if (DEPTH_COPY) dst.copyDepthFrom(src);
            if (check) {
                int err = GL11.glGetError();
                if (err != GL11.GL_NO_ERROR) {
                    throw new IllegalStateException(
                            "GL error 0x" + Integer.toHexString(err) + " in the upscale passes");
                }
            }
            scaledFrames++;
        } catch (Throwable t) {
            fail("upscale pass", t);
        }
        // everything after the world draws into the real target, even if the passes threw
        dst.bindWrite(true);
        if (UpscaleGpuTimer.on) UpscaleGpuTimer.endPass();
    }

    /** Start of a frame. */
    public static void frameStart() {
        if (!RenderScaleAuto.KILL) RenderScaleAuto.frameStart();
        // a probe that never reached endLevel starts fresh
        if (UpscaleGpuTimer.on) UpscaleGpuTimer.abort();
        // self-heal: a scaledTarget that outlived its frame means endLevel never ran.
        // Bind the real target again and forget the redirect.
        if (scaledTarget != null) {
            scaledTarget = null;
            if (real != null) real.bindWrite(true);
            real = null;
        }
    }

    /** End of a frame. */
    public static void frameEnd() {
        if (!RenderScaleAuto.KILL) RenderScaleAuto.frameEnd();
    }

    // ========== status (control panel) ==========

    /** Why the upscaler cannot act for auto mode right now; {@code null} means it can. */
    static String autoBlocker(Minecraft mc) {
        if (KILL) return "-Dctc.renderScale=false";
        if (broken != null) return "off this session: " + broken;
        return skipReason(mc);
    }

    /** The internal world target, for diagnostics; may be null. */
    public static RenderTarget diagWorldTarget() {
        return world;
    }

    /** Whether world rendering is currently redirected into the scaled target. */
    public static boolean active() {
        return scaledTarget != null;
    }

    /** Sets the viewport back to the scaled target's size while it is active. */
    public static void restoreWorldViewport() {
        RenderTarget t = scaledTarget;
        if (t != null) {
            // Does nothing outside the redirect, so callers need not check active() first.
            RenderSystem.viewport(0, 0, t.width, t.height);
        }
    }

    /** No scaling this level; frees the targets once scaling is off for good. */
    private static void idle() {
        if (wasScaling) {
            wasScaling = false;
            generation++;
        }
        // The targets are only freed when scaling is off for good. Auto mode keeps them because it
        // may drop below 100% again. This reads the percent field, not the auto value. The GL
        // deletes need the render thread, and the main target is bound again so nothing writes
        // into a deleted framebuffer.
        if ((KILL || broken != null || (percent >= 100 && !RenderScaleAuto.on()))
                && (world != null || sharpenTarget != null) && RenderSystem.isOnRenderThread()) {
            if (world != null) {
                world.destroyBuffers();
            }
            if (sharpenTarget != null) {
                sharpenTarget.destroyBuffers();
            }
            world = null;
            sharpenTarget = null;
            generation++;
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    /** Null means: the effect CAN act this frame. */
    private static String skipReason(Minecraft mc) {
        if (!shadersReady()) {
            return "upscale shaders not loaded" + (shaderError != null ? " (" + shaderError + ")" : "");
        }
        if (mc.gameRenderer.isPanoramicMode()) return "panorama screenshot";
        boolean pack = IrisShadowCompat.isShaderPackInUse();
        if (!pack && Minecraft.useShaderTransparency()) {
            return "Fabulous graphics (its transparency chain draws into the window-sized target): use Fancy";
        }
        if (veilDynamicBuffersActive()) {
            return "Veil dynamic buffers active (Veil caches a framebuffer built on the main target's textures)";
        }
        if (pack && !irisFixPresent()) {
            return "shader pack on an Iris build the depth re-attach fix was not checked against (Iris 1.8.14-beta.1 only)";
        }
        return null;
    }

    /** Lazy, reflection-resolved probe for active Veil dynamic buffers. Resolved once per
     * session; on any failure (other Veil API, not installed) the result is "no". */
    private static MethodHandle veilActive;
    private static boolean veilResolved;

    private static boolean veilDynamicBuffersActive() {
        if (!veilResolved) {
            veilResolved = true;
            try {
                MethodHandles.Lookup l = MethodHandles.publicLookup();
                Class<?> sys = Class.forName("foundry.veil.api.client.render.VeilRenderSystem");
                Class<?> renderer = Class.forName("foundry.veil.api.client.render.VeilRenderer");
                Class<?> dbm = Class.forName(
                        "foundry.veil.impl.client.render.dynamicbuffer.DynamicBufferManager");
                MethodHandle getRenderer = l.findStatic(sys, "renderer",
                        MethodType.methodType(renderer));
                MethodHandle getDbm = l.findVirtual(renderer, "getDynamicBufferManger",
                        MethodType.methodType(dbm));
                MethodHandle active = l.findVirtual(dbm, "getActiveBuffers",
                        MethodType.methodType(int.class));
                veilActive = MethodHandles.filterReturnValue(
                        MethodHandles.filterReturnValue(getRenderer, getDbm), active);
            } catch (Throwable ignored) {
                veilActive = null; // not installed, or renamed: treat as "no dynamic buffers"
            }
        }
        if (veilActive == null) return false;
        try {
            // Any non-zero count of active buffers counts as active.
            return (int) veilActive.invoke() != 0;
        } catch (Throwable ignored) {
            return false; // a Veil version that reports differently must not break the upscaler
        }
    }

    /** Whether Iris's RenderTargets carries the {@code UpscaleIrisTargetsMarker} interface,
     * i.e. the depth re-attach fix applied. Cached per JVM. */
    private static Boolean irisFix;

    private static boolean irisFixPresent() {
        Boolean b = irisFix;
        if (b == null) {
            try {
                // Loading without initialisation: only the interface check is needed, and no Iris
                // static initialisers run from here. A null irisFix means not yet checked.
                Class<?> c = Class.forName("net.irisshaders.iris.targets.RenderTargets", false,
                        Upscaler.class.getClassLoader());
                b = UpscaleIrisTargetsMarker.class.isAssignableFrom(c);
            } catch (Throwable t) {
                b = Boolean.FALSE; // Iris not installed
            }
            irisFix = b;
        }
        return b;
    }

    /** The shader programs came up as linked programs. Checked once on the render thread
     * after registration; the effect can run when EASU or bilinear linked. */
    private static boolean shadersReady() {
        // glGetProgrami needs the GL context, so the check only runs on the render thread. Calls
        // from other threads see the previous results, which start out false, so the effect stays
        // off until the render thread has judged the programs.
        if (!linkChecked && RenderSystem.isOnRenderThread()) {
            linkChecked = true;
            easuOk = linked(easu);
            rcasOk = linked(rcas);
            bilinearOk = linked(bilinear);
            if (!easuOk || !rcasOk || !bilinearOk) {
                LOGGER.warn("[CTC] renderScale: shader programs linked: easu={} rcas={} bilinear={} (FSR 1 falls back to bilinear)",
                        easuOk, rcasOk, bilinearOk);
            }
        }
        // RCAS is not required. Without it FSR 1 runs EASU alone.
        return bilinearOk || easuOk;
    }

    private static boolean linked(ShaderInstance s) {
        if (s == null) return false;
        try {
            return GL20.glGetProgrami(s.getId(), GL20.GL_LINK_STATUS) == GL11.GL_TRUE;
        } catch (Throwable t) {
            return false; // treated as not linked
        }
    }

    // ========== the passes ==========

    private static void upscale(RenderTarget src, RenderTarget dst) {
        int ow = dst.width;
        int oh = dst.height;
        // FSR 1 needs EASU; RCAS is optional sharpening on top of it.
        boolean fsr = filter == RenderScaleFilter.FSR1 && easuOk;
        // When bilinear is selected but did not link, EASU is used instead. When neither linked,
        // shadersReady() already kept beginLevel from redirecting.
        if (!fsr && !bilinearOk) fsr = easuOk; // bilinear missing: easu still beats nothing
        // Sharpness 0 skips RCAS and with it the output-sized intermediate.
        boolean sharpen = fsr && rcasOk && sharpness > 0;

        // the intermediate is only needed while sharpening
        if (!sharpen && sharpenTarget != null) {
            sharpenTarget.destroyBuffers();
            sharpenTarget = null;
        }

        // toggle depth test and blend through the state cache so it matches the GL state
        GlStateManager._enableDepthTest();
        GlStateManager._disableDepthTest();
        GlStateManager._enableBlend();
        GlStateManager._disableBlend();

        RenderTarget out = dst;
        if (sharpen) {
            if (sharpenTarget == null) {
                // No depth attachment: the intermediate only carries colour between EASU and RCAS.
                sharpenTarget = new TextureTarget(ow, oh, false, Minecraft.ON_OSX);
            } else if (sharpenTarget.width != ow || sharpenTarget.height != oh) {
                sharpenTarget.resize(ow, oh, Minecraft.ON_OSX);
            }
            out = sharpenTarget;
        }

        // pass 1: EASU (or plain bilinear) from the internal buffer to the output-sized target.
        out.bindWrite(true);
        // This is never null here: endLevel only runs the passes after beginLevel saw
        // shadersReady() true, so EASU or bilinear linked, and the line 456 fallback picks EASU
        // whenever bilinear did not link.
        ShaderInstance first = fsr ? easu : bilinear;
        first.setSampler("InSampler", src.getColorTextureId());
        first.safeGetUniform("InSize").set(src.width, src.height);
        first.safeGetUniform("OutSize").set(ow, oh);
        draw(first);

        // pass 2: RCAS from the intermediate to the real window target (FSR 1 sharpen only).
        if (sharpen) {
            dst.bindWrite(true);
            rcas.setSampler("InSampler", sharpenTarget.getColorTextureId());
            rcas.safeGetUniform("OutSize").set(ow, oh);
            // slider 0..100 -> stops 2.0..0.0, passed as 2^-stops
            float stops = 2.0f * (1.0f - sharpness / 100.0f);
            rcas.safeGetUniform("Sharpness").set((float) Math.pow(2.0, -stops));
            draw(rcas);
        }

        lastPath = fsr
                ? (sharpen ? "FSR 1 EASU + RCAS " + sharpness + "%" : "FSR 1 EASU")
                : "bilinear";
        // draw() left depth testing disabled; the world pipeline after the passes expects it on.
        GlStateManager._enableDepthTest();
    }

    // full-screen quad: the blit vertex format spans 0..1 in x and y.
    private static void draw(ShaderInstance shader) {
        // alpha of the target is left untouched
        GlStateManager._colorMask(true, true, true, false);
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableBlend();
        shader.apply();
        BufferBuilder bb = RenderSystem.renderThreadTesselator()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLIT_SCREEN);
        // The four corners of the 0..1 square make one quad that covers the whole viewport of the
        // bound target.
        bb.addVertex(0.0f, 0.0f, 0.0f);
        bb.addVertex(1.0f, 0.0f, 0.0f);
        bb.addVertex(1.0f, 1.0f, 0.0f);
        bb.addVertex(0.0f, 1.0f, 0.0f);
        BufferUploader.draw(bb.buildOrThrow());
        shader.clear();
        GlStateManager._depthMask(true);
        GlStateManager._colorMask(true, true, true, true);
    }

    private static void fail(String where, Throwable t) {
        if (broken == null) {
            // Only the first failure is kept as the reason. Later failures still rebind a live
            // target.
            broken = where + ": " + t;
            LOGGER.error("[CTC] renderScale turned off for this session ({}). The world is drawn at full resolution.", broken, t);
        }
        // land on a live target: the displaced real target, otherwise the main one
        scaledTarget = null;
        try {
            (real != null ? real : Minecraft.getInstance().getMainRenderTarget()).bindWrite(true);
        } catch (Throwable ignored) {
            // nothing left to bind on: report the original failure, not this one
        }
    }

    /** One informational line for the control panel. */
    public static String status() {
        StringBuilder sb = new StringBuilder();
        sb.append("renderScale ").append(percent).append('%');
        // A differing file value means the panel shows the live slider, not the file.
        if (filePercent != percent) sb.append(" (file ").append(filePercent).append("%)");
        sb.append(", filter ").append(filter.name().toLowerCase(Locale.ROOT))
                .append(", sharpness ").append(sharpness).append('%');
        if (KILL) {
            sb.append(" | OFF: -Dctc.renderScale=false");
        } else if (broken != null) {
            sb.append(" | OFF this session: ").append(broken);
        } else {
            // Same choice of percent as beginLevel, so the status matches what is drawn.
            int p = RenderScaleAuto.on() ? RenderScaleAuto.current : percent;
            if (p >= 100) {
                sb.append(" | inactive (100%)");
            } else if (lastSkip != null) {
                sb.append(" | not applied: ").append(lastSkip);
            } else {
                sb.append(" | world ").append(lastInW).append('x').append(lastInH)
                        .append(" -> ").append(lastOutW).append('x').append(lastOutH)
                        .append(" (").append(lastPath).append(')');
            }
        }
        sb.append(" | frames scaled ").append(scaledFrames)
                .append(", skipped ").append(skippedFrames);
        sb.append(" | ").append(RenderScaleAuto.status());
        sb.append(" | shaders easu=").append(easuOk).append(" rcas=").append(rcasOk)
                .append(" bilinear=").append(bilinearOk);
        return sb.toString();
    }

}
