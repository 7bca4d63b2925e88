// Stand-in for Minecraft's ServerEntity: the tracker that pairs an entity with the players that see it.
package net.minecraft.server.level;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final Set<ServerPlayer> paired = ConcurrentHashMap.newKeySet();

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    public void addPairing(ServerPlayer player) {
        // Only records the player; Minecraft also sends the entity's spawn packets to it.
        paired.add(player);
    }
}
