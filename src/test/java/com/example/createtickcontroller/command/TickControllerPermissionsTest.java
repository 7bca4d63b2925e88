/*
 * Checks check(source, node, level). For a player source, the permission node decides using the
 * node's own default rather than the source's level. If the lookup fails, the source's operator
 * level is compared with the given level instead. A source without a player always uses its
 * operator level. The class goes on the event bus before the permission API is initialised so that
 * its nodes are gathered.
 */
package com.example.createtickcontroller.command;

import static com.example.createtickcontroller.command.TickControllerPermissions.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;
import org.junit.jupiter.api.Test;

class TickControllerPermissionsTest {
    @Test
    void playersGoThroughTheNodesAndFallBackToTheOperatorLevel() {
        NeoForge.EVENT_BUS.register(TickControllerPermissions.class);
        PermissionAPI.initializePermissionAPI(); // gathers the nodes through the event
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, null, new GameProfile(UUID.randomUUID(), "Alex")); // not op
        CommandSourceStack asPlayer = new CommandSourceStack(server, null, player, 2, "Alex", Component.literal("Alex"));
        assertFalse(check(asPlayer, ADMIN, 2)); // the node's op-2 default, not the source level
        // LAGMAP's default admits the player even though level 4 is asked for.
        assertTrue(check(asPlayer, LAGMAP, 4));
        // A lookup that fails falls back to the source's operator level.
        var unknown = new PermissionNode<>("createtickcontroller", "unknown", PermissionTypes.BOOLEAN, (p, u, c) -> false);
        assertTrue(check(asPlayer, unknown, 2));
        assertFalse(check(asPlayer, unknown, 3));
        // The console uses its operator level.
        CommandSourceStack console = new CommandSourceStack(server, null, null, 1, "Server", Component.literal("Server"));
        // At level 1 only a required level of at most 1 passes, whatever the node: 2 fails and 1
        // succeeds.
        assertFalse(check(console, LAGMAP, 2));
        assertTrue(check(console, ADMIN, 1));
    }
}
