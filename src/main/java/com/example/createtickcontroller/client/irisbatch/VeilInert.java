/*
 * Decides whether Veil's dynamic-buffer shard can be treated as having no effect. The static block
 * probes two classes once, without initialising them. The first staticOk() call runs resolve(),
 * which checks Veil's version and its IRIS field and binds three method handles. The outcome is
 * cached in state, and reason records why. inertNow() chains those handles on every call, from
 * renderer to manager to isEnabled.
 */
package com.example.createtickcontroller.client.irisbatch;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gate for {@code irisBatchVeilInertShards}: requires Veil 4.3.2 with {@code Veil.IRIS} set and a
 * disabled DynamicBufferManager.
 */
public final class VeilInert {

    /** Classes looked up without initialising them; null when absent. */
    public static final Class<?> SHARD_CLASS;
    public static final Class<?> CUSTOMIZABLE_TEXTURE_CLASS;

    static {
        // Looks classes up through RenderType's loader, with initialize=false so their static
        // blocks do not run here.
        ClassLoader cl = RenderType.class.getClassLoader();
        Class<?> s = null;
        Class<?> t = null;
        // Any failure, a missing class included, leaves the local null; a null SHARD_CLASS is read
        // by resolve() as Veil being absent.
        try { s = Class.forName("foundry.veil.impl.client.render.dynamicbuffer.DynamicBufferShard", false, cl); } catch (Throwable ignored) { }
        try { t = Class.forName("net.neoforged.neoforge.client.NeoForgeRenderTypes$CustomizableTextureState", false, cl); } catch (Throwable ignored) { }
        SHARD_CLASS = s;
        CUSTOMIZABLE_TEXTURE_CLASS = t;
    }

    private VeilInert() { }

    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    // Resolved lazily once; the result holds for the session.
    private static int state;                         // 0 pending, +1 resolved, -1 off
    private static String reason = "pending";
    private static MethodHandle renderer;             // () -> VeilRenderSystem.renderer()
    private static MethodHandle manager;              // (renderer) -> VeilRenderer.getDynamicBufferManger()
    private static MethodHandle isEnabled;            // (manager) -> DynamicBufferManager.isEnabled()

    /** Static prerequisites: exact Veil 4.3.2 plus {@code Veil.IRIS}. When false, {@link #describe()} gives the reason. */
    public static boolean staticOk() {
        // Reads state once into a local. resolve() never returns 0, so it runs only on the first
        // call and its result is reused afterwards.
        int s = state;
        if (s == 0) state = s = resolve();
        return s > 0;
    }

    private static int resolve() {
        if (SHARD_CLASS == null) { reason = "no Veil"; return -1; }
        try {
            // An absent veil container yields "?", which then fails the exact version test.
            String version = ModList.get().getModContainerById("veil")
                    .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
            if (!"4.3.2".equals(version)) {
                reason = "Veil " + version + " not verified (4.3.2 only)";
                LOGGER.info("[CTC] irisBatchVeilInertShards: {}; DynamicBufferShard stays ineligible", reason);
                return -1;
            }
            // Uses the shard's own loader so the other Veil classes resolve from the same place.
            ClassLoader cl = SHARD_CLASS.getClassLoader();
            Class<?> veil = Class.forName("foundry.veil.Veil", false, cl);
            // getBoolean(null) reads a static field; a missing or non-static field throws and ends
            // in the catch below with reason "lookup failed".
            if (!veil.getField("IRIS").getBoolean(null)) {
                reason = "Veil.IRIS false";
                return -1;
            }
            Class<?> vrs = Class.forName("foundry.veil.api.client.render.VeilRenderSystem", false, cl);
            Class<?> vr = Class.forName("foundry.veil.api.client.render.VeilRenderer", false, cl);
            Class<?> dbm = Class.forName("foundry.veil.impl.client.render.dynamicbuffer.DynamicBufferManager", false, cl);
            // publicLookup finds only public members. asType erases the Veil types to Object so
            // inertNow() can call the handles without naming those classes.
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            renderer = l.findStatic(vrs, "renderer", MethodType.methodType(vr))
                    .asType(MethodType.methodType(Object.class));
            manager = l.findVirtual(vr, "getDynamicBufferManger", MethodType.methodType(dbm))
                    .asType(MethodType.methodType(Object.class, Object.class));
            isEnabled = l.findVirtual(dbm, "isEnabled", MethodType.methodType(boolean.class))
                    .asType(MethodType.methodType(boolean.class, Object.class));
            reason = "inert";
            return 1;
        } catch (Throwable t) {
            reason = "lookup failed: " + t;
            LOGGER.info("[CTC] irisBatchVeilInertShards: {}; DynamicBufferShard stays ineligible", reason);
            return -1;
        }
    }

    /**
     * Live check: true when the DynamicBufferManager exists and is disabled. Without a renderer or
     * manager, or on any error, it does not count as inert.
     */
    public static boolean inertNow() {
        if (!staticOk()) return true; // static gate decides
        try {
            // invokeExact needs call-site types that match the asType shapes exactly: () to
            // Object, (Object) to Object, and (Object) to boolean.
            Object r = renderer.invokeExact();
            if (r == null) return false;
            Object m = manager.invokeExact(r);
            // Example: a present manager whose isEnabled is false gives true; a null manager gives
            // false.
            return m != null && !(boolean) isEnabled.invokeExact(m);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns "pending" until the first staticOk() call, then the reason set by resolve().
     */
    public static String describe() { return reason; }
}
