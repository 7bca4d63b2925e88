/*
 * Registers a GPU item visual for each supported machine block entity type, and pairs it with the
 * CPU renderer it takes over, named by a fully qualified class name string. registerAll goes
 * through the Create machines first, then the two addons, but only when their mod ids are loaded.
 * Every registration goes through install, which passes the type, factory and renderer name to
 * MiscItemAttachingVisualizer.install. Each factory checks the block entity's class and returns
 * null when it does not match. A failure is logged and counted as zero, so one broken registration
 * never stops the rest.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.Logger;

/**
 * Registers the GPU item visuals for Create machines and supported addons.
 */
public final class MiscItemVisuals {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * These renderer class names are passed by name to MiscItemAttachingVisualizer.install.
     */
    private static final String ARM_RENDERER =
            "com.simibubi.create.content.kinetics.mechanicalArm.ArmRenderer";
    private static final String PACKAGER_RENDERER =
            "com.simibubi.create.content.logistics.packager.PackagerRenderer";
    private static final String DRAIN_RENDERER =
            "com.simibubi.create.content.fluids.drain.ItemDrainRenderer";
    private static final String DEPLOYER_RENDERER =
            "com.simibubi.create.content.kinetics.deployer.DeployerRenderer";
    private static final String SAW_RENDERER =
            "com.simibubi.create.content.kinetics.saw.SawRenderer";
    /**
     * Because the addon renderers are named only by string, these constants need no compile-time
     * reference to addon classes.
     */
    private static final String GENERATOR_RENDERER =
            "net.createcobblestone.neoforge.blocks.MechanicalGeneratorRenderer";
    private static final String WHEEL_MOUNT_RENDERER =
            "dev.qwxon.tracks.content.blocks.wheel_mount.AdjustableWheelMountRenderer";

    private MiscItemVisuals() {
    }

    /**
     * Register the GPU item visuals of the mechanics. See {@link MiscItemAttachingVisualizer}.
     *
     * @return how many visuals installed
     */
    public static int registerAll() {
        // The count only includes installs that succeeded. A failed install adds 0, and the
        // remaining ones still run.
        int n = 0;
        // Each install adds 1 or 0. For example, if only the saw install throws and neither addon
        // is loaded, registerAll returns 5 out of 6.
        n += install("mechanical arm", AllBlockEntityTypes.MECHANICAL_ARM.get(),
                ARM_RENDERER,
                (ctx, be, pt) ->
                        be instanceof ArmBlockEntity arm ? new ArmItemVisual(ctx, arm, pt) : null);
        // Packager and repackager share one factory and one renderer name.
        MiscItemAttachingVisualizer.PartFactory packager = (ctx, be, pt) ->
                be instanceof PackagerBlockEntity p ? new PackagerItemVisual(ctx, p, pt) : null;
        n += install("packager", AllBlockEntityTypes.PACKAGER.get(),
                PACKAGER_RENDERER, packager);
        n += install("repackager", AllBlockEntityTypes.REPACKAGER.get(),
                PACKAGER_RENDERER, packager);
        n += install("item drain", AllBlockEntityTypes.ITEM_DRAIN.get(),
                DRAIN_RENDERER,
                (ctx, be, pt) ->
                        be instanceof ItemDrainBlockEntity d ? new ItemDrainItemVisual(ctx, d, pt) : null);
        n += install("deployer", AllBlockEntityTypes.DEPLOYER.get(),
                DEPLOYER_RENDERER,
                (ctx, be, pt) ->
                        be instanceof DeployerBlockEntity d ? new DeployerItemVisual(ctx, d, pt) : null);
        n += install("saw", AllBlockEntityTypes.SAW.get(),
                SAW_RENDERER,
                (ctx, be, pt) -> be instanceof SawBlockEntity s ? new SawItemVisual(ctx, s, pt) : null);
        // Addon visuals are tried only when the addon is loaded. A null type from resolve installs
        // nothing.
        if (net.neoforged.fml.ModList.get().isLoaded("createcobblestone")) {
            try {
                // resolve runs inside the try, so a missing or changed addon class surfaces as a
                // caught Throwable rather than a crash.
                BlockEntityType<?> gen = MechanicalGeneratorItemVisual.resolve();
                if (gen != null) {
                    // Addon factories accept any SmartBlockEntity, so this class never names the
                    // addon's own block entity class.
                    n += install("createcobblestone generator", gen,
                            GENERATOR_RENDERER,
                            (ctx, be, pt) ->
                                    be instanceof SmartBlockEntity s ? new MechanicalGeneratorItemVisual(ctx, s, pt) : null);
                }
            } catch (Throwable t) {
                // Any Throwable is caught here, including linkage errors. The generator then keeps
                // its CPU rendering.
                LOGGER.warn("[CTC] createcobblestone generator items stay on the CPU", t);
            }
        }
        if (net.neoforged.fml.ModList.get().isLoaded("tracks")) {
            try {
                BlockEntityType<?> mount = AdjustableWheelMountItemVisual.resolve();
                if (mount != null) {
                    n += install("tracks wheel mount", mount,
                            WHEEL_MOUNT_RENDERER,
                            (ctx, be, pt) ->
                                    be instanceof SmartBlockEntity s ? new AdjustableWheelMountItemVisual(ctx, s, pt) : null);
                }
            } catch (Throwable t) {
                // The same handling as for the generator: the tires stay on the CPU and
                // registration continues.
                LOGGER.warn("[CTC] wheel mount tires stay on the CPU", t);
            }
        }
        return n;
    }

    /**
     * what only labels the warning. The visualizer's boolean result is turned into a count of 1 or
     * 0.
     */
    private static int install(String what, BlockEntityType<?> type, String rendererFqn,
                               MiscItemAttachingVisualizer.PartFactory factory) {
        // Catching Throwable means one failed install logs a warning and counts 0 instead of
        // aborting registration.
        try {
            return MiscItemAttachingVisualizer.install(type, factory, rendererFqn) ? 1 : 0;
        } catch (Throwable t) {
            LOGGER.warn("[CTC] Could not install the {} item visual - CPU renderer kept", what, t);
            return 0;
        }
    }
}
