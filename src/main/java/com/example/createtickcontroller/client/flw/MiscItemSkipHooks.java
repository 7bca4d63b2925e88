/*
 * Holds one FlwCpuSkipHook per hooked CPU item renderer, as constants shared by every visual of
 * that kind. The label passed to each one names the render call it skips. The class only holds
 * constants and cannot be instantiated.
 */
package com.example.createtickcontroller.client.flw;

/**
 * Shared CPU-skip hooks, one per hooked item renderer.
 */
public final class MiscItemSkipHooks {

    /**
     * There is one hook per hooked renderer, shared by every visual of that kind. The string names
     * the CPU render call that the hook skips.
     */
    public static final FlwCpuSkipHook ARM = new FlwCpuSkipHook("ArmRenderer.renderSafe (mechanical arm held item)");
    public static final FlwCpuSkipHook PACKAGER = new FlwCpuSkipHook("PackagerRenderer.renderSafe renderStatic (packager box)");
    public static final FlwCpuSkipHook ITEM_DRAIN = new FlwCpuSkipHook("ItemDrainRenderer.renderItem (item drain item)");
    public static final FlwCpuSkipHook DEPLOYER = new FlwCpuSkipHook("DeployerRenderer.renderItem (deployer held item)");
    public static final FlwCpuSkipHook SAW = new FlwCpuSkipHook("SawRenderer.renderItems (saw processing items)");
    /**
     * The last two hooks belong to addon renderers, and MiscItemVisuals installs their visuals
     * only when the addon is loaded.
     */
    public static final FlwCpuSkipHook COBBLE_GENERATOR = new FlwCpuSkipHook("createcobblestone MechanicalGeneratorRenderer.renderSafe (side items)");
    public static final FlwCpuSkipHook WHEEL_MOUNT = new FlwCpuSkipHook("tracks AdjustableWheelMountRenderer.renderSafe renderStatic (tire item)");

    private MiscItemSkipHooks() {
    }
}
