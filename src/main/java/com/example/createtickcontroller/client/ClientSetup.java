package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.flw.FlwMeshKeepAlive;
import com.example.createtickcontroller.client.flw.ItemMeshCache;
import com.example.createtickcontroller.client.flw.GpuCpuShading;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.example.createtickcontroller.client.upscale.Upscaler;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Client setup wiring. I exist purely so my config screen and opt-in render toggles have everything
 * they need client side.
 */
public class ClientSetup {
    
    /**
     * Logs the outcome of each optional Flywheel install attempted in client setup.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Client side wiring: config screen factory, every render or reload hook, and event bus listeners.
     */
    public static void register(ModContainer container, IEventBus modEventBus) {
        // Register the config screen factory (responds to the mod list "Config" button)
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        // Register client setup event
        modEventBus.addListener(ClientSetup::onClientSetup);

        // Item render caches.
        ItemMeshCache.register(modEventBus);
        FlwMeshKeepAlive.register(modEventBus);
        GpuCpuShading.register(modEventBus);

        // GPU upscaler, unless force-killed.
        if (!Upscaler.KILL) Upscaler.register(modEventBus);

        // Stale frame replay: start each frame, drop every cached replay on resource reload.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> BeReplay.beginFrame());
        // The cast selects the single-method reload listener form. Every resource reload drops all
        // cached replays, because they were built from the previous resources.
        modEventBus.addListener(RegisterClientReloadListenersEvent.class,
                e -> e.registerReloadListener((ResourceManagerReloadListener)rm -> BeReplay.invalidateAll()));
        // Rebaked models invalidate the replayed bodies.
        modEventBus.addListener(ModelEvent.BakingCompleted.class, e -> LightworksBodyReplay.invalidateAll());

        // Wipe all per level caches on logout. Everything here is disposable, rebuilt lazily on first
        // use in the next level.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            ClientTickerParking.reset();        // never deliver stale tickers into the next level
            FtbMinimapIconCache.reset();
            BeLightCache.releaseLevel();
            AmbientSoundsCaches.releaseLevel();
            CrackGeometryCache.releaseLevel();
            FtbMapPerf.reset();
            LightworksBodyReplay.invalidateAll();
            // These caches are only released on the render thread.
            if (RenderSystem.isOnRenderThread()) {
                // If logout fires off the render thread, these two caches are left as they are
                // until they are next released.
                com.example.createtickcontroller.client.drawmerge.DrawMerge.trim();
                com.example.createtickcontroller.client.statue.StatueBake.releaseLevel();
            }
        });

        // FTB Chunks minimap work: sample once per frame, plan once per client tick.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> com.example.createtickcontroller.client.FtbMapPerf.beginFrame());
        // Planning runs after each client tick completes, separately from the per-frame sampling
        // registered just above.
        NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.client.event.ClientTickEvent.Post.class, e -> com.example.createtickcontroller.client.FtbMapPerf.clientTick());

        // Keep the EventBus annotation fast path in sync with listeners registered since, on each world join.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> com.example.createtickcontroller.client.EventBusAnnotationFastPath.sync());
    }

    /**
     * enqueueWork moves the body onto the main thread after the parallel setup dispatch. That way
     * the visual registrations and the fast path sync do not run concurrently with other mods'
     * setup.
     */
    private static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Flywheel visuals, each behind its file config switches; a failed install keeps the CPU renderer.
            if (TickControllerClientConfig.fileBoolean("flywheelItems") && TickControllerClientConfig.fileBoolean("flywheelItemsDepot")) {
                // Throwable is caught so that linkage errors from optional integrations are
                // contained too. Each install is independent, so one failure never skips the ones
                // after it.
                try {
                    // A false result installs nothing and logs nothing; only a true result is
                    // reported.
                    if (com.example.createtickcontroller.client.flw.DepotItemVisual.register()) {
                        LOGGER.info("[CTC] Flywheel item visual installed for depots");
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the depot Flywheel visual - depots keep the CPU renderer", t);
                }
            }
            // The mod check is the last condition, so PrinterHeadVisual.register only runs when
            // Create Enchantment Industry is loaded.
            if (TickControllerClientConfig.fileBoolean("flywheelItems") && TickControllerClientConfig.fileBoolean("flywheelPrinterHeads") && net.neoforged.fml.ModList.get().isLoaded("create_enchantment_industry")) {
                try {
                    if (com.example.createtickcontroller.client.flw.PrinterHeadVisual.register()) {
                        LOGGER.info("[CTC] Flywheel visual installed for Create Enchantment Industry printers");
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the printer Flywheel visual - printers keep the CPU renderer", t);
                }
            }
            // Factory gauge connection paths -> GPU.
            if (TickControllerClientConfig.fileBoolean("flywheelItems") && TickControllerClientConfig.fileBoolean("flywheelFactoryPaths")) {
                try {
                    if (com.example.createtickcontroller.client.flw.GpuFactoryPathVisual.register()) {
                        LOGGER.info("[CTC] Flywheel visual installed for factory gauge connection paths");
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the factory gauge path Flywheel visual - gauge connections keep the CPU renderer", t);
                }
            }
            // Partial models -> GPU.
            if (TickControllerClientConfig.fileBoolean("flywheelItems") && TickControllerClientConfig.fileBoolean("flywheelPartials")) {
                try {
                    // The count is logged even when it is zero, which means no block entity types
                    // received a GPU partial.
                    int n = com.example.createtickcontroller.client.flw.GpuPartials.register();
                    LOGGER.info("[CTC] GPU partial models installed for {} block entity types", n);
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the GPU partial models - CPU renderers kept", t);
                }
            }
            // GPU item visuals for the remaining item drawing block entities (flywheelItemsMisc).
            if (TickControllerClientConfig.fileBoolean("flywheelItems") && TickControllerClientConfig.fileBoolean("flywheelItemsMisc")) {
                try {
                    int n = com.example.createtickcontroller.client.flw.MiscItemVisuals.registerAll();
                    LOGGER.info("[CTC] GPU item visuals installed for {} block entity types", n);
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the GPU item visuals - CPU renderers kept", t);
                }
            }
            // Basin items -> GPU.
            if (TickControllerClientConfig.fileBoolean("flywheelItems") && TickControllerClientConfig.fileBoolean("flywheelItemsBasin")) {
                try {
                    if (com.example.createtickcontroller.client.flw.BasinItemVisual.register()) {
                        LOGGER.info("[CTC] Flywheel item visual installed for basins");
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the basin Flywheel visual - basin items keep the CPU renderer", t);
                }
            }
            // Belt + belt controllers -> GPU.
            if (TickControllerClientConfig.fileBoolean("flywheelItems") && TickControllerClientConfig.fileBoolean("flywheelItemsBelt")) {
                try {
                    if (com.example.createtickcontroller.client.flw.BeltItemVisual.register()) {
                        LOGGER.info("[CTC] Flywheel item visual installed for belt controllers");
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the belt item Flywheel visual - belt items keep the CPU renderer", t);
                }
            }
            // Chain conveyor chains -> GPU. Registered whenever item visuals are on;
            // flywheelChainConveyorChains switches it live.
            if (TickControllerClientConfig.fileBoolean("flywheelItems")) {
                try {
                    if (com.example.createtickcontroller.client.flw.ChainGpuVisualizer.register()) {
                        LOGGER.info("[CTC] Flywheel chain visual installed for chain conveyors (flywheelChainConveyorChains switches it live)");
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the chain conveyor chain Flywheel visual - chains keep the CPU renderer", t);
                }
            }
            // Bits'n'Bobs cogwheel chains -> GPU. Registered whenever item visuals are on;
            // flywheelCogwheelChains switches it live.
            if (TickControllerClientConfig.fileBoolean("flywheelItems")) {
                try {
                    if (com.example.createtickcontroller.client.flw.CogChainGpuVisualizer.register()) {
                        LOGGER.info("[CTC] Flywheel chain visual installed for Bits'n'Bobs cogwheel chains (flywheelCogwheelChains switches it live)");
                    }
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the Bits'n'Bobs cogwheel chain Flywheel visual - chains keep the CPU renderer", t);
                }
            }
            // Opt-in: placed Mechanical Harvester blades -> GPU.
            if (TickControllerClientConfig.harvesterFlywheelVisual) {
                try {
                    com.example.createtickcontroller.client.HarvesterBladeVisual.register();
                    LOGGER.info("[CTC] Flywheel visual installed for placed mechanical harvesters");
                } catch (Throwable t) {
                    LOGGER.warn("[CTC] Could not install the harvester Flywheel visual - harvesters keep Create's CPU renderer", t);
                }
            }
            // Sync the EventBus fast path once the listeners above are registered.
            com.example.createtickcontroller.client.EventBusAnnotationFastPath.sync();
        });
    }
}
