/*
 * Runs every small GPU-visual installation as its own guarded step and adds up how many took
 * effect, so one failing machine never stops the others. The steps run in a fixed order: crafter,
 * saw, spout, then either a log line or the factory panel visual, then the fermenter when its mod
 * is loaded. The returned count is all the caller learns; the reasons for each step show only in
 * the log.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Installs the small GPU visuals (mechanical crafter, saw, spout, factory
 * gauge bulbs, bulk fermenter) and returns how many were installed. When
 * {@link GpuFactoryPathVisual} is installed it draws the factory gauge bulbs
 * itself, so the bulbs-only visual is only registered otherwise.
 *
 * <p>Every step catches {@link Throwable}: a failing step only leaves that
 * part on the CPU renderer.
 */
public final class GpuPartials {
    private static final Logger LOGGER = LogUtils.getLogger();

    private GpuPartials() {
    }

    /**
     * Returns the number of successful installs. Each step adds 0 or 1.
     */
    public static int register() {
        // The total is at most five, because the factory gauge branch adds nothing when the path
        // visual already draws the bulbs.
        int n = 0;
        n += attempt("mechanical crafter", GpuCrafterVisual::register);
        n += attempt("saw", () -> GpuPartsVisualizer.install(AllBlockEntityTypes.SAW.get(), true,
            SawBlockEntity.class, GpuSawBladeVisual::new));
        n += attempt("spout", () -> GpuPartsVisualizer.install(AllBlockEntityTypes.SPOUT.get(), false,
            SpoutBlockEntity.class, GpuSpoutVisual::new));
        // Read at this moment, so the gauge path visual must already be installed before this
        // runs. Otherwise the bulbs-only visual is registered as well.
        if (GpuFactoryPathVisual.isInstalled()) {
            LOGGER.info("[CTC] Factory gauge bulbs: drawn by the gauge path visual (fades included)");
        } else {
            n += attempt("factory gauge", () -> GpuPartsVisualizer.install(AllBlockEntityTypes.FACTORY_PANEL.get(), false,
                FactoryPanelBlockEntity.class, GpuFactoryPanelVisual::new));
        }
        // Skips the fermenter entirely when the mod is absent. GpuFermenterVisual.register repeats
        // its own checks.
        if (ModList.get().isLoaded("createdieselgenerators")) {
            n += attempt("bulk fermenter", GpuFermenterVisual::register);
        }
        return n;
    }

    /**
     * what only labels the warning message.
     */
    private static int attempt(String what, Step step) {
        try {
            // A step returning false counts as 0 without a warning. Only a thrown step is logged.
            return step.run() ? 1 : 0;
        } catch (Throwable t) {
            LOGGER.warn("[CTC] Could not install the {} GPU partial models - it keeps the CPU renderer", what, t);
            return 0;
        }
    }

    /**
     * Unlike the standard functional interfaces, a step may throw any Throwable, which attempt
     * catches.
     */
    private interface Step {
        /**
         * The lambdas wrap install calls and register methods, each reporting whether it
         * installed.
         */
        boolean run() throws Throwable;
    }
}
