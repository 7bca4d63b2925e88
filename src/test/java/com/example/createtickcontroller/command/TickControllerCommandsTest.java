/*
 * Runs the mod's Brigadier commands against a test server and checks their effect on
 * TickControllerManager, TickProfiler, DynamicTickController and the web access keys. Each test
 * instance gets its own dispatcher, with the commands registered in an instance initializer. The
 * state underneath is static, so reset() runs after every test to stop the web server and restore
 * divisors, profiler mode, emergency override and the lagmap switch. Replies are read from the
 * source's message list, and a handled failure returns 0 and adds one failure to the source.
 */
package com.example.createtickcontroller.command;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.web.AdminWebServer;
import com.example.createtickcontroller.web.Http;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TickControllerCommandsTest {
    final MinecraftServer server = new MinecraftServer();
    final CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
    { TickControllerCommands.register(d); }

    /**
     * Joins every message sent to the source, one per line, for contains checks and assertion
     * messages.
     */
    static String text(CommandSourceStack src) {
        return src.getMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    /**
     * Clears earlier messages first so that text() sees only this command's output. Returns the
     * command's result, for example 0 on a handled failure.
     */
    int run(CommandSourceStack src, String cmd) throws CommandSyntaxException {
        src.getMessages().clear();
        return d.execute(cmd, src);
    }

    @AfterEach
    void reset() {
        AdminWebServer.stop();
        TickControllerManager.resetAll();
        TickProfiler.forcedMode = null;
        DynamicTickController.setManualOverride(false);
        TickControllerConfig.allowLagmap = true;
    }

    @Test
    void adminSubcommandsChangeAndReportState() throws Exception {
        CommandSourceStack c = server.createCommandSourceStack();
        // tickcontrol, tc and ctc are aliases. Each sets a different value, and the asserts read
        // all three back.
        run(c, "tickcontrol global 4");
        run(c, "tc sync 3");
        run(c, "ctc type Foo 5");
        assertEquals(4, TickControllerManager.getGlobalTickDivisor());
        assertEquals(3, TickControllerManager.getGlobalSyncDivisor());
        assertEquals(5, TickControllerManager.getTypeTickDivisor("Foo"));
        run(c, "tickcontrol");
        // The bare command prints a status report that echoes the global divisor and sync values
        // set above.
        assertTrue(text(c).contains("manuel 4") && text(c).contains("sync 3") && text(c).contains("arr\u00eat\u00e9"), text(c));
        // Resetting a type removes its override, so the lookup gives null rather than 1.
        run(c, "tickcontrol type Foo reset");
        assertNull(TickControllerManager.getTypeTickDivisor("Foo"));
        // A divisor of 0 is refused with a syntax exception.
        assertThrows(CommandSyntaxException.class, () -> d.execute("tickcontrol global 0", c));

        run(c, "tickcontrol blacklist add Foo");
        assertTrue(TickControllerManager.isBlacklisted("Foo"));
        run(c, "tickcontrol blacklist list");
        assertTrue(text(c).contains("Foo"));
        run(c, "tickcontrol blacklist remove Foo");
        assertFalse(TickControllerManager.isBlacklisted("Foo"));
        // Removing a type that is no longer listed returns 0 and records exactly one failure.
        assertEquals(0, run(c, "tickcontrol blacklist remove Foo"));
        assertEquals(1, c.getFailures().size());

        // on forces profiling with forcedMode TRUE, and auto clears the force back to null.
        run(c, "tickcontrol profiler on");
        assertEquals(Boolean.TRUE, TickProfiler.forcedMode);
        run(c, "tickcontrol profiler auto");
        assertNull(TickProfiler.forcedMode);
        // pause sets the emergency manual override, and resume clears it.
        run(c, "tickcontrol emergency pause");
        assertTrue(DynamicTickController.isManualOverride());
        run(c, "tickcontrol emergency resume");
        assertFalse(DynamicTickController.isManualOverride());

        // Diagnostics succeeds and writes more than three lines.
        assertEquals(1, run(c, "ctc diagnostics"));
        assertTrue(c.getMessages().size() > 3, text(c));
        // A full reset puts both global divisors back to 1.
        run(c, "tickcontrol reset");
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());
        assertEquals(1, TickControllerManager.getGlobalSyncDivisor());
    }

    /**
     * A smart block entity at (1, 2, 3) whose simple class name PumpBE serves as its type name.
     */
    static class PumpBE extends SmartBlockEntity {
        PumpBE() { super(null, new BlockPos(1, 2, 3), null); }
    }

    @Test
    void typeNamesAreSuggestedCountedAndFound() throws Exception {
        ServerLevel lvl = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(lvl);
        PumpBE be = new PumpBE();
        be.setLevel(lvl);
        // Once tracked, its type is known to suggestions, count and find.
        TickControllerManager.trackEntity(be);
        CommandSourceStack c = server.createCommandSourceStack();
        try {
            // The prefix Pu completes to exactly the one tracked type.
            assertEquals(List.of("PumpBE"), d.getCompletionSuggestions(d.parse("tickcontrol type Pu", c)).get()
                    .getList().stream().map(Suggestion::getText).toList());
            run(c, "tickcontrol count");
            assertTrue(text(c).contains("PumpBE : 1"), text(c));
            run(c, "tickcontrol find PumpBE");
            // find reports the entity's coordinates as plain numbers.
            assertTrue(text(c).contains("1 2 3"), text(c));
        } finally {
            be.setRemoved();
            TickControllerManager.countEntitiesByType(null);
        }
    }

    @Test
    void lagmapLinkKeyIsAcceptedAndAdminTreeNeedsOp() throws Exception {
        // A player who is not an operator, so the admin tree does not parse for this source.
        ServerPlayer alex = new ServerPlayer(server, new ServerLevel(server, Level.OVERWORLD),
                new GameProfile(UUID.randomUUID(), "Alex"));
        CommandSourceStack p = alex.createCommandSourceStack();
        assertThrows(CommandSyntaxException.class, () -> d.execute("tickcontrol", p));
        // The web server is not running yet, so lagmap returns 0 with a stopped-state message.
        assertEquals(0, run(p, "lagmap"));
        assertTrue(text(p).contains("arr\u00eat\u00e9"), text(p));

        // Once the server has started, lagmap replies with a local link that carries an access
        // key.
        Http.start(server);
        run(p, "lagmap");
        Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/\\?key=([A-Za-z0-9_-]+)").matcher(text(p));
        assertTrue(m.find(), text(p));
        // The key is sent as a remote client would send it, with a forwarded-for header. The
        // player's key grants viewer access, and a wrong key gets 403.
        var ok = Http.send("/api/status?key=" + m.group(1), null, "X-Forwarded-For", "1.2.3.4");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("\"access\":\"viewer\""), ok.body());
        assertEquals(403, Http.send("/api/status?key=wrong", null, "X-Forwarded-For", "1.2.3.4").statusCode());

        CommandSourceStack c = server.createCommandSourceStack();
        // The panel command run from the server source hands out a key with admin access.
        run(c, "tickcontrol panel");
        m = Pattern.compile("\\?key=([A-Za-z0-9_-]+)").matcher(text(c));
        assertTrue(m.find(), text(c));
        assertTrue(Http.send("/api/status?key=" + m.group(1), null, "X-Forwarded-For", "1.2.3.4").body()
                .contains("\"access\":\"admin\""));

        // With lagmap disallowed in the server config, the command no longer parses for the
        // player.
        TickControllerConfig.allowLagmap = false;
        assertThrows(CommandSyntaxException.class, () -> d.execute("lagmap", p));
    }
}
