// Stand-in for Sodium's ClonedChunkSection: a copied chunk section kept in a cache.
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ClonedChunkSection {
    private long lastUsedTimestamp;

    public long getLastUsedTimestamp() {
        return lastUsedTimestamp;
    }
}
