// Stand-in for NeoForge's PermissionAPI: gathers the nodes and answers queries from each node's default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static Collection<PermissionNode<?>> registered = List.of();

    private PermissionAPI() {}

    /** Posts PermissionGatherEvent.Nodes on the game bus and keeps the nodes it collects. */
    public static void initializePermissionAPI() {
        // Only the Nodes event is posted here; no permission handler is chosen as NeoForge does.
        registered = List.copyOf(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registered.contains(node)) {
            throw new IllegalStateException("Attempted to query PermissionNode '" + node.getNodeName() + "' but the node was not registered");
        }
        // Always answers from the node's default resolver instead of asking an active permission
        // handler as NeoForge does.
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
