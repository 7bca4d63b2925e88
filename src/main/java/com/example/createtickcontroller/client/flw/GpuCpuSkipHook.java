/*
 * Keeps one shared liveness proof per CPU renderer call site, each built from a descriptive label
 * and wrapped in a FlwCpuSkipHook. markLive and isLive pass straight through to that proof.
 * ready() reports true once the proof is live, and otherwise asks the proof to judge a block
 * position against the main camera's current position. The five constants are created when the
 * class loads and are shared by every caller, so liveness marked through one reference is seen by
 * all users of that constant.
 */
package com.example.createtickcontroller.client.flw;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Per-call-site skip hooks for the flw path: one {@link FlwCpuSkipHook} per renderer entry whose
 * CPU drawing may be skipped once the Flywheel path is proven live.
 */
public final class GpuCpuSkipHook {

    /** MechanicalCrafterRenderer.renderSafe (crafter parts and grid items). */
    public static final GpuCpuSkipHook CRAFTER =
            new GpuCpuSkipHook("MechanicalCrafterRenderer.renderSafe (crafter parts + grid items)");

    /** SawRenderer.renderBlade (the saw blade). */
    public static final GpuCpuSkipHook SAW_BLADE =
            new GpuCpuSkipHook("SawRenderer.renderBlade (saw blade)");

    /** SpoutRenderer.renderSafe (the nozzle bits). */
    public static final GpuCpuSkipHook SPOUT_BITS =
            new GpuCpuSkipHook("SpoutRenderer.renderSafe (nozzle bits)");

    /** FactoryPanelRenderer.renderBulb (factory gauge bulbs). */
    public static final GpuCpuSkipHook FACTORY_BULB =
            new GpuCpuSkipHook("FactoryPanelRenderer.renderBulb (factory gauge bulbs)");

    /** Diesel Generators BulkFermenterRenderer.renderSafe (fermenter gauges). */
    public static final GpuCpuSkipHook FERMENTER =
            new GpuCpuSkipHook("Diesel Generators BulkFermenterRenderer.renderSafe (fermenter gauges)");

    /**
     * Does the actual liveness tracking. The string passed in only names the call site.
     */
    private final FlwCpuSkipHook proof;

    /**
     * The constructor is private, so the five constants are the only instances that can exist.
     */
    private GpuCpuSkipHook(String target) {
        proof = new FlwCpuSkipHook(target);
    }

    /**
     * Nothing is stored in this wrapper; the liveness state lives entirely in the proof.
     */
    public void markLive() {
        proof.markLive();
    }

    /**
     * Pure delegation, with no camera or position involved.
     */
    public boolean isLive() {
        return proof.isLive();
    }

    /**
     * Once the proof is live this returns true right away, without touching the camera.
     */
    public boolean ready(BlockPos pos, boolean inSubLevel) {
        // This is the common case after startup, and it skips the client camera lookup entirely.
        if (proof.isLive()) {
            return true;
        }
        // Before the camera is set up, report not ready, so the CPU path keeps drawing.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (camera == null || !camera.isInitialized()) {
            return false;
        }
        // Not live yet: let the proof check this position against the current camera.
        return proof.ready(pos, camera.getPosition(), inSubLevel);
    }
}
