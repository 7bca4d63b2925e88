package com.example.createtickcontroller.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.List;
import java.util.SequencedSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.slf4j.Logger;

/**
 * Skips Sable's ship pass for a vanilla chunk layer when every ship section is empty
 * for that layer, reproducing only the end-of-pass GL state Sable would leave behind.
 *
 * <p>Sable render internals are reached by reflection; any mismatch or failure
 * disables the feature for the session and the original draw runs.
 */
public final class SableEmptyLayerSkip {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int UNRESOLVED = 0;
    private static final int RESOLVED = 1;
    private static final int ABSENT = -1; // feature disabled

    private static int state = UNRESOLVED;
    private static int retries;

    /**
     * Set when Sable's ship pass has run; if seen before {@link #tryReplace} checks,
     * the injection order is wrong and the feature disables itself.
     */
    public static boolean sablePassSeen;
    // Diagnostics counters.
    public static long skipped;
    public static long kept;

    private static MethodHandle dispatcherGet;       // static () Object
    private static Class<?> vanillaDispatcherClass;
    private static Class<?> chunkedDataClass;
    private static MethodHandle getContainer;        // static (ClientLevel) Object
    private static MethodHandle getAllSubLevels;     // (Object) List
    private static MethodHandle getRenderData;       // (Object) Object
    private static MethodHandle allRenderSections;   // (Object) List
    private static MethodHandle singleBlockLayers;   // (Object) Object, the dispatcher's SequencedSet field
    private static MethodHandle setupDynamicEffects; // static (ShaderInstance, boolean, boolean) -> void
    private static MethodHandle lastAppliedShader;   // static () Object (ShaderInstance static field)

    private SableEmptyLayerSkip() {}

    private static boolean present() {
        if (state == RESOLVED) return true;
        if (state == ABSENT) return false;
        return resolve();
    }

    private static boolean resolve() {
        try {
            ClassLoader cl = SableEmptyLayerSkip.class.getClassLoader();
            Class<?> dispatcherIface = null;
            // Sable not installed: disable for the session.
            try {
                dispatcherIface = Class.forName("dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher", false, cl);
            } catch (ClassNotFoundException e) {
                state = ABSENT;
                return false;
            }
            MethodHandles.Lookup pub = MethodHandles.publicLookup();
            vanillaDispatcherClass = Class.forName("dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher", false, cl);
            chunkedDataClass = Class.forName("dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData", false, cl);
            Class<?> containerApi = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer", false, cl);
            Class<?> clientContainer = Class.forName("dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer", false, cl);
            Class<?> clientSubLevel = Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel", false, cl);
            Class<?> renderData = Class.forName("dev.ryanhcode.sable.sublevel.render.SubLevelRenderData", false, cl);

            dispatcherGet = pub.findStatic(dispatcherIface, "get", MethodType.methodType(dispatcherIface))
                    .asType(MethodType.methodType(Object.class));
            getContainer = pub.findStatic(containerApi, "getContainer", MethodType.methodType(clientContainer, ClientLevel.class))
                    .asType(MethodType.methodType(Object.class, ClientLevel.class));
            getAllSubLevels = pub.findVirtual(clientContainer, "getAllSubLevels", MethodType.methodType(List.class))
                    .asType(MethodType.methodType(List.class, Object.class));
            getRenderData = pub.findVirtual(clientSubLevel, "getRenderData", MethodType.methodType(renderData))
                    .asType(MethodType.methodType(Object.class, Object.class));
            // Declared to return ObjectList; viewed here as a plain List.
            Class<?> objectList = Class.forName("it.unimi.dsi.fastutil.objects.ObjectList");
            allRenderSections = pub.findVirtual(chunkedDataClass, "allRenderSections", MethodType.methodType(objectList))
                    .asType(MethodType.methodType(List.class, Object.class));
            setupDynamicEffects = pub.findStatic(vanillaDispatcherClass, "setupDynamicEffects",
                    MethodType.methodType(void.class, ShaderInstance.class, boolean.class, boolean.class));

            // Fail resolve if the field is no longer a SequencedSet, since addLast is used on it.
            Field singleField = vanillaDispatcherClass.getDeclaredField("singleBlockLayers");
            if (!SequencedSet.class.isAssignableFrom(singleField.getType())) {
                throw new IllegalStateException("singleBlockLayers is " + singleField.getType());
            }
            singleField.setAccessible(true);
            singleBlockLayers = MethodHandles.lookup().unreflectGetter(singleField)
                    .asType(MethodType.methodType(Object.class, Object.class));

            // Static field on ShaderInstance holding the currently applied shader.
            Field lastAppliedShaderField = ShaderInstance.class.getDeclaredField("lastAppliedShader");
            lastAppliedShaderField.setAccessible(true);
            lastAppliedShader = MethodHandles.lookup().unreflectGetter(lastAppliedShaderField)
                    .asType(MethodType.methodType(Object.class));

            vanillaLayers = new RenderType[]{
                    RenderType.solid(), RenderType.cutoutMipped(), RenderType.cutout(),
                    RenderType.translucent(), RenderType.tripwire()
            };
            state = RESOLVED;
            return true;
        } catch (Throwable t) {
            // Retry a few times before disabling the feature for the session (log once).
            if (++retries >= 3) {
                state = ABSENT;
                LOGGER.warn("[CTC] sableEmptyLayerSkip disabled: Sable render internals not as expected ({})", t.toString());
            }
            return false;
        }
    }

    private static void disable(String why) {
        if (state != ABSENT) LOGGER.warn("[CTC] sableEmptyLayerSkip disabled for this session: {}", why);
        state = ABSENT;
    }

    private static RenderType[] vanillaLayers;

    private static boolean isVanillaLayer(RenderType layer) {
        for (RenderType v : vanillaLayers) if (v == layer) return true;
        return false;
    }

    /**
     * Returns true when the ship pass for {@code layer} was replaced by the end-of-pass
     * state only (every ship section empty for this layer); false lets the original
     * draw run.
     */
    public static boolean tryReplace(RenderType layer, ClientLevel level) {
        if (!RenderCacheSwitches.sableEmptyLayerSkip || state == ABSENT) return false;
        if (sablePassSeen) {
            disable("Sable's ship pass ran before CTC's check in drawChunkLayer (injection order)");
            return false;
        }
        if (level == null || !present() || !isVanillaLayer(layer)) return false;
        if (!RenderSystem.isOnRenderThread() || IrisShadowCompat.isShaderPackInUse()) return false;
        boolean anyChunked = false;
        boolean anySingle = false;
        Object dispatcher;
        try {
            // A shader still applied means we cannot mirror the end-of-pass state safely.
            if ((Object) lastAppliedShader.invokeExact() != null) return false;
            dispatcher = (Object) dispatcherGet.invokeExact();
            if (dispatcher == null || dispatcher.getClass() != vanillaDispatcherClass) {
                return false; // other dispatcher: original call runs.
            }
            Object container = (Object) getContainer.invokeExact(level);
            if (container == null) return false;
            List<?> subLevels = (List<?>) getAllSubLevels.invokeExact(container);
            if (subLevels == null) return false;
            for (Object subLevel : subLevels) {
                Object data = (Object) getRenderData.invokeExact(subLevel);
                if (!chunkedDataClass.isInstance(data)) {
                    anySingle = true;
                    continue;
                }
                anyChunked = true;
                List<?> sections = (List<?>) allRenderSections.invokeExact(data);
                for (Object section : sections) {
                    SectionRenderDispatcher.CompiledSection compiled =
                            ((SectionRenderDispatcher.RenderSection) section).getCompiled();
                    if (!compiled.isEmpty(layer)) {
                        // At least one section has geometry for this layer; draw normally.
                        kept++;
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            disable("Sable lookup failed: " + t);
            return false;
        }
        layer.setupRenderState();
        // Re-read the bound shader after our own setup.
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null || shader.getClass() != ShaderInstance.class) {
            kept++;
            return false;
        }
        try {
            FogShape fogShape = RenderSystem.getShaderFogShape();
            if (shader.FOG_SHAPE != null && fogShape != FogShape.SPHERE) {
                shader.FOG_SHAPE.set(fogShape.getIndex());
            }
            if (anyChunked && shader.CHUNK_OFFSET != null) {
                shader.CHUNK_OFFSET.set(0.0f, 0.0f, 0.0f);
            }
            setupDynamicEffects.invokeExact(shader, false, false);
            if (anySingle) {
                @SuppressWarnings("unchecked")
                SequencedSet<RenderType> sequencedSet =
                        (SequencedSet<RenderType>) (Object) singleBlockLayers.invokeExact(dispatcher);
                sequencedSet.addLast(layer);
            }
        } catch (Throwable t) {
            disable("Sable end-of-pass state failed: " + t);
            return false;
        }
        shader.clear();
        layer.clearRenderState();
        if (skipped++ == 0) {
            LOGGER.info("[CTC] sableEmptyLayerSkip active (first empty ship layer skipped: {})", layer);
        }
        return true;
    }
}
