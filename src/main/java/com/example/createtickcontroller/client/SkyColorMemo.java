package com.example.createtickcontroller.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.world.phys.Vec3;

/**
 * Holds the last sky color and returns it for repeated calls with identical inputs inside
 * one frame. Level identity, position and partial-tick bits must all match. Off-thread
 * calls return null while leaving the cached value intact.
 */
public final class SkyColorMemo {

    private static boolean active;
    private static Object level;
    private static double x, y, z;
    private static float partialTick;
    private static Vec3 value;

    private SkyColorMemo() {}

    /** Begin one frame. */
    public static void beginFrame() {
        value = null;
        level = null;
        active = GlSubmitSwitches.skyColorFrameMemo;
    }

    /** Clear all state after the frame. */
    public static void endFrame() {
        active = false;
        value = null;
        level = null;
    }

    /** Return the cached color on an exact hit on the render thread, otherwise null. */
    public static Vec3 get(Object currentLevel, Vec3 pos, float pt) {
        // A non-render thread misses the cache but keeps the value installed.
        Vec3 c = value;
        if (c == null || !active || currentLevel != level || pos == null || !GlSubmitSwitches.skyColorFrameMemo) return null;
        if (pos.x != x || pos.y != y || pos.z != z || Float.floatToRawIntBits(pt) != Float.floatToRawIntBits(partialTick)) return null;
        if (!RenderSystem.isOnRenderThread()) return null;
        return c;
    }

    /** Store a render-thread result. Off-thread values are never stored. */
    public static void put(Object currentLevel, Vec3 pos, float pt, Vec3 result) {
        if (!active || result == null || pos == null || !RenderSystem.isOnRenderThread()) return;
        level = currentLevel;
        x = pos.x;
        y = pos.y;
        z = pos.z;
        partialTick = pt;
        value = result;
    }
}
