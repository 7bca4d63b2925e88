/*
 * Boots a whole server and a whole client through HostLauncher in a temporary directory holding
 * chosen config files, then checks the visible results: config loading and default writing,
 * commands, delayed tasks, the sync packet on login, permissions and clean shutdown. The client
 * test checks the client config, its command and the Flywheel visualizers put in place during
 * client setup. Each test unregisters the mod's configs and resets shared state afterwards.
 */
package com.example.createtickcontroller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.command.TickControllerPermissions;
import com.example.createtickcontroller.client.flw.BeltItemVisual;
import com.example.createtickcontroller.client.flw.ChainGpuVisualizer;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.network.TickDivisorSyncPacket;
import com.example.createtickcontroller.util.DelayedServerTasks;
import com.simibubi.create.AllBlockEntityTypes;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.HostLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * Writes config/createtickcontroller-<name>.toml under dir before the host starts, so it is
     * read at load time.
     */
    private static void config(Path dir, String name, String toml) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/createtickcontroller-" + name + ".toml"), toml);
    }

    @Test
    @Timeout(60)
    void serverStartsTicksAnswersAndStops(@TempDir Path dir) throws Exception {
        config(dir, "server", "[blacklist]\ntypes = [\"FooBlockEntity\"]\n");
        try {
            // Creating the host starts a dedicated server in dir and loads the config written
            // above.
            HostLauncher host = new HostLauncher(Dist.DEDICATED_SERVER, dir);
            // The file reached the manager through the config event, and the defaults were written.
            assertTrue(TickControllerManager.getBlacklistedTypes().contains("FooBlockEntity"));
            assertTrue(Files.readString(dir.resolve("config/createtickcontroller-server.toml")).contains("[emergency]"));
            host.run("tickcontrol global 4");
            assertEquals(4, TickControllerManager.getGlobalTickDivisor());
            int[] ran = {0};
            // A one-tick delay runs on the very next host tick.
            DelayedServerTasks.schedule(1, () -> ran[0]++);
            host.tick();
            assertEquals(1, ran[0]);
            // A player logs in on first use: its divisors are synced, and the permission nodes were gathered.
            PacketDistributor.SENT.clear();
            // The reply's first line starts with "Unknown command", but the login has already
            // queued the sync packet read below.
            assertTrue(host.run("as bob tickcontrol status").get(0).startsWith("Unknown command"));
            PacketDistributor.Sent sent = PacketDistributor.SENT.get(0);
            // The packet carries the divisor of 4 set by the earlier command.
            assertEquals(4, ((TickDivisorSyncPacket) sent.payload()).globalTickDivisor());
            assertTrue(PermissionAPI.getPermission(sent.player(), TickControllerPermissions.LAGMAP));
            // Typed lines run on the tick thread; the end of input stops the server and clears its queues.
            DelayedServerTasks.schedule(1000, () -> ran[0]++);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            host.serve(new BufferedReader(new StringReader("tickcontrol global 3\n")), new PrintStream(out, true, UTF_8));
            // The status line of the command typed through serve, checked in its own wording.
            assertTrue(out.toString(UTF_8).contains("manuel : 3"));
            // 1000 manual ticks cover the task's delay, yet the count stays 1, which shows the
            // queue was cleared.
            for (int i = 0; i < 1000; i++) DelayedServerTasks.tick();
            assertEquals(1, ran[0]);
            assertNull(ServerLifecycleHooks.getCurrentServer());
        } finally {
            TickControllerManager.resetAll();
            ModConfigs.unregister(CreateTickController.MOD_ID);
        }
    }

    @Test
    void clientLoadsItsConfigAndCommand(@TempDir Path dir) throws Exception {
        // The client starts with client-side features disabled, which the ctcclient reply reports.
        config(dir, "client", "[general]\ndisableClientSide = true\n");
        try {
            HostLauncher host = new HostLauncher(Dist.CLIENT, dir);
            assertTrue(String.join("\n", host.run("ctcclient")).contains("DESACTIVE"));
            // Client setup wrapped Create's own Flywheel visualizers, and the statue status needs the LWJGL natives.
            assertEquals(BeltItemVisual.class, VisualizerRegistry.getVisualizer(AllBlockEntityTypes.BELT.get()).getClass().getEnclosingClass());
            assertInstanceOf(ChainGpuVisualizer.class, VisualizerRegistry.getVisualizer(AllBlockEntityTypes.CHAIN_CONVEYOR.get()));
            assertTrue(host.run("ctcclient statues").get(0).startsWith("=== Straw Statues"));
        } finally {
            TickControllerClientConfig.setClientDisabled(false);
            // Restores the dedicated server distribution so later tests do not run as a client.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            ModConfigs.unregister(CreateTickController.MOD_ID);
        }
    }
}
