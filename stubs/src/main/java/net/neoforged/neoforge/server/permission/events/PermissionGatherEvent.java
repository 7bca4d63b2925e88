// Stand-in for NeoForge's PermissionGatherEvent: game-bus events collecting permission nodes.
package net.neoforged.neoforge.server.permission.events;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final Map<String, PermissionNode<?>> nodes = new LinkedHashMap<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> n : toAdd) {
                if (nodes.putIfAbsent(n.getNodeName(), n) != null) throw new IllegalArgumentException("Tried to register duplicate PermissionNode '" + n.getNodeName() + "'");
            }
        }

        public Collection<PermissionNode<?>> getNodes() { return Collections.unmodifiableCollection(nodes.values()); }
    }
}
