package com.example.createtickcontroller.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Permission nodes for CTC's commands, registered through NeoForge's permission system.
 *
 * <p>{@link #LAGMAP} defaults to true for every player; {@link #ADMIN} defaults to operator level 2. A permission mod
 * can grant or revoke either node.
 */
public final class TickControllerPermissions {

    /** Read-only diagnostics: {@code /ctc lagmap}. Default true. */
    public static final PermissionNode<Boolean> LAGMAP = new PermissionNode<>(
            "createtickcontroller", "lagmap", PermissionTypes.BOOLEAN,
            (player, uuid, contexts) -> true);

    /** Commands that change the server. Default is operator level 2. */
    public static final PermissionNode<Boolean> ADMIN = new PermissionNode<>(
            "createtickcontroller", "admin", PermissionTypes.BOOLEAN,
            (player, uuid, contexts) -> player != null && player.hasPermissions(2));

    /**
     * Holds only static nodes and helpers, so it is never instantiated.
     */
    private TickControllerPermissions() {}

    /**
     * Both nodes must be added in this event before PermissionAPI can resolve them.
     */
    @SubscribeEvent
    public static void onGatherPermissions(PermissionGatherEvent.Nodes event) {
        event.addNodes(LAGMAP, ADMIN);
    }

    /**
     * Whether {@code source} may run a node.
     *
     * <p>A source without a player entity uses the plain operator level. A player uses {@link PermissionAPI}, which
     * consults the installed permission provider.
     *
     * @param fallbackLevel the operator level to fall back on when there is no player or the lookup fails
     */
    public static boolean check(CommandSourceStack source, PermissionNode<Boolean> node, int fallbackLevel) {
        // The console, command blocks and non-player entities skip the provider and use
        // fallbackLevel.
        if (source.getEntity() instanceof ServerPlayer player) {
            try {
                // Without a provider override, the node's default resolver answers. ADMIN then
                // checks level 2, whatever fallbackLevel is.
                return PermissionAPI.getPermission(player, node);
            } catch (Exception ignored) {
                // A failing provider neither denies nor grants everyone; it falls back to the
                // operator level.
                return source.hasPermission(fallbackLevel);
            }
        }
        return source.hasPermission(fallbackLevel);
    }
}
