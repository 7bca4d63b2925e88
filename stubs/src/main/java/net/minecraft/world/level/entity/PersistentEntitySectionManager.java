// Stand-in for Minecraft's PersistentEntitySectionManager: the server's entity storage.
package net.minecraft.world.level.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PersistentEntitySectionManager<T extends EntityAccess> implements AutoCloseable {
    private final Set<UUID> knownUuids = new HashSet<>();

    private boolean addEntity(T entity, boolean loaded) { return addEntityWithoutEvent(entity, loaded); }

    private boolean addEntityWithoutEvent(T entity, boolean loaded) { return knownUuids.add(entity.getUUID()); }

    /**
     * Always false here; Minecraft checks whether the chunk's entities are loaded.
     */
    public boolean isLoaded(long chunkPos) { return false; }

    @Override
    public void close() {}
}
