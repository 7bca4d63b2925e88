/*
 * Bootstraps a NeoForge mod. The constructor registers the server and client configs, the network
 * handler, client-only setup, and both this instance and a permission class on the game event bus.
 * After each server tick it first flushes the coalescing queues and delayed tasks, then runs the
 * per-tick controllers, profilers and compat hooks. Server start runs one-off logging and a
 * self-test, and can launch the admin web server. Server stop resets or clears each of the helpers
 * it drives. Player login, respawn and dimension change all reset the coaster-cart sync dedupe,
 * and login also pushes synced settings to the player.
 */
package com.example.createtickcontroller;

import com.example.createtickcontroller.client.ClientSetup;
import com.example.createtickcontroller.command.TickControllerCommands;
import com.example.createtickcontroller.command.TickControllerPermissions;
import com.example.createtickcontroller.compat.CoasterCartSyncDedupe;
import com.example.createtickcontroller.compat.CoasterScanCache;
import com.example.createtickcontroller.compat.DieselOilCache;
import com.example.createtickcontroller.compat.LazyTickBelts;
import com.example.createtickcontroller.compat.LoconauticsBlockEntityCache;
import com.example.createtickcontroller.compat.RagdollOrphanSweeper;
import com.example.createtickcontroller.compat.RagdollVoidRescue;
import com.example.createtickcontroller.compat.SableBorderCompat;
import com.example.createtickcontroller.compat.TessellateRegionsCompat;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.kinetics.KineticStressCoalescer;
import com.example.createtickcontroller.logistics.LogisticsView;
import com.example.createtickcontroller.network.NetworkHandler;
import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.profiler.WorldSnapshot;
import com.example.createtickcontroller.util.BlockDiag;
import com.example.createtickcontroller.util.ChainRoutingLazy;
import com.example.createtickcontroller.util.DelayedServerTasks;
import com.example.createtickcontroller.util.FrozenLinkGuard;
import com.example.createtickcontroller.util.GlobPatternCache;
import com.example.createtickcontroller.util.NetworkSummaryReuse;
import com.example.createtickcontroller.util.PackagerStockCoalesce;
import com.example.createtickcontroller.web.AdminWebServer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create Tick Controller - A server performance control mod for Create.
 */
@Mod(CreateTickController.MOD_ID)
public class CreateTickController {

    public static final String MOD_ID = "createtickcontroller";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * NeoForge passes the mod event bus and container into the constructor, which runs once while
     * mods load.
     */
    public CreateTickController(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Create Tick Controller initializing...");

        // Diagnostic: which known fix targets are absent in this instance.
        LOGGER.info("[CTC] fixes not applied, target mod absent: {}", MixinTargets.status());

        // Register configs
        modContainer.registerConfig(ModConfig.Type.SERVER, TickControllerConfig.SPEC);
        // Both config types are registered on every dist. Only the client setup below depends on
        // the side.
        modContainer.registerConfig(ModConfig.Type.CLIENT, TickControllerClientConfig.SPEC);

        // Register network handler
        modEventBus.register(NetworkHandler.class);

        // Register client-only setup
        if (FMLEnvironment.dist.isClient()) {
            // The dist check keeps client-only setup from running on a dedicated server.
            ClientSetup.register(modContainer, modEventBus);
        }

        // Register event handlers on game bus
        NeoForge.EVENT_BUS.register(this);

        // Register the permission gate for CTC commands.
        NeoForge.EVENT_BUS.register(TickControllerPermissions.class);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Registers onto whatever dispatcher the event supplies, so the commands are added each
        // time the server fires the event.
        TickControllerCommands.register(event.getDispatcher());
    }

    /**
     * Post phase: this runs after the server has done its own tick work.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Flush coalesced stress-tree marks.
        KineticStressCoalescer.flush();
        // Same for deferred packager stock-ticker notifications.
        PackagerStockCoalesce.flush();
        // Once-per-server-tick flush of the delayed-task queues.
        DelayedServerTasks.tick();
        // Runs after the three flushes above, so work that was deferred during this tick has
        // already been applied when these tick hooks run.
        TickControllerManager.serverTick();
        TickProfiler.serverTick();
        LogisticsProbe.serverTick();
        // This call receives the event's server before the null check below. Only the hooks inside
        // the check depend on it being present.
        LogisticsView.serverTick(event.getServer());
        if (event.getServer() != null) {
            DynamicTickController.onServerTick(event.getServer());
            WorldSnapshot.serverTick(event.getServer());
            SableBorderCompat.serverTick(event.getServer());
            RagdollOrphanSweeper.serverTick(event.getServer());
            RagdollVoidRescue.serverTick(event.getServer());
            // Each compat hook is handed the server so it can inspect levels or entities once per
            // tick.
            TessellateRegionsCompat.serverTick(event.getServer());
            // Close this tick's coaster-cart sync dedupe window.
            CoasterCartSyncDedupe.serverTick(event.getServer().getTickCount());
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Fires once, after the server has fully started and before the first player can act on
        // it.
        LazyTickBelts.logOnce();
        // Boot-time self-test of the lazy chain-routing path.
        ChainRoutingLazy.selfTest();
        // The flag is read only here, so changing it while the server runs does not start the web
        // server until the next start.
        if (TickControllerConfig.webEnabled) {
            AdminWebServer.start(event.getServer());
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Clears per-server state when the server begins stopping, so a later server started in
        // the same process does not reuse it.
        RagdollOrphanSweeper.reset();
        RagdollVoidRescue.reset();
        AdminWebServer.stop();
        TickProfiler.clear();
        BlockDiag.clear();
        LazyTickBelts.reset();
        LogisticsProbe.clear();
        // Server-lifetime caches.
        NetworkSummaryReuse.clear();
        FrozenLinkGuard.clear();
        LogisticsView.clear();
        WorldSnapshot.clear();
        KineticStressCoalescer.clear();
        DelayedServerTasks.clear();
        DieselOilCache.clear();
        PackagerStockCoalesce.clear();
        GlobPatternCache.clear();
        CoasterCartSyncDedupe.clear();
        CoasterScanCache.clear();
        LoconauticsBlockEntityCache.clear();
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match skips client-side player entities and binds the server player for the
        // sync.
        if (event.getEntity() instanceof ServerPlayer player) {
            NetworkHandler.syncToPlayer(player);
            LOGGER.debug("Synced tick divisors to joining player: {}", player.getName().getString());
            // Reset the coaster-cart sync dedupe.
            CoasterCartSyncDedupe.onPlayerJoin();
        }
    }

    /**
     * A respawn or dimension change gets the same coaster-cart dedupe reset as
     * {@link #onPlayerLoggedIn}.
     */
    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server-side players reset the dedupe, matching the login handler.
        if (event.getEntity() instanceof ServerPlayer) {
            CoasterCartSyncDedupe.onPlayerJoin();
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            CoasterCartSyncDedupe.onPlayerJoin();
        }
    }

    /**
     * Writes the in-memory server config to disk on demand.
     *
     * Finds the server ModConfig via ModConfigs.getModConfigs and saves its
     * ILoadedConfig directly.
     */
    public static void saveServerConfig() {
        // Any exception is caught and logged as a warning, so a failed save never propagates to
        // the caller.
        try {
            for (ModConfig c
                    : ModConfigs.getModConfigs(MOD_ID)) {
                // Only the first SERVER-type config is considered. The break stops the search
                // after it, whether or not it was saved.
                if (c.getType() == ModConfig.Type.SERVER) {
                    IConfigSpec.ILoadedConfig lc = c.getLoadedConfig();
                    // A null loaded config means the server config is not currently loaded, and
                    // then nothing is written.
                    if (lc != null) {
                        lc.save();
                        LOGGER.debug("Server config saved to disk");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            LOGGER.warn("Failed to save server config: {}", e.getMessage());
        }
    }
}
