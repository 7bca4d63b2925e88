// Stand-in for Minecraft's ServerLevel: a server dimension with its server, chunk cache and game time.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();

    /** Registers itself with the server (when given one). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        if (server != null) server.addLevel(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public boolean addFreshEntity(Entity entity) {
        // Only kept in a UUID map here; Minecraft also places it in chunk-tracked entity storage.
        entity.setLevel(this);
        return entities.putIfAbsent(entity.getUUID(), entity) == null;
    }

    /** An entity added to this level, or a player in it. */
    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        if (entity != null) return entity;
        for (ServerPlayer p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> list = new ArrayList<>();
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) list.add(p);
        return list;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        // Only advances game time; Minecraft's tick also ticks chunks, entities and scheduled
        // block updates.
        gameTime++;
    }
}
