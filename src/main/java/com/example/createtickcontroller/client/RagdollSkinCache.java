package com.example.createtickcontroller.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolved player skin of each Sable Ragdolls player limb, kept 2 seconds so the limb renderer
 * does not rebuild a GameProfile and query the skin manager every frame (key
 * {@code ragdoll.skinCache}).
 */
public final class RagdollSkinCache {

    /** Player id -> resolved skin with its time stamp, filled by the limb renderer hook. */
    private static final Map<UUID, Object> SKINS = new ConcurrentHashMap<>();

    private RagdollSkinCache() {}

    /** Empties the cache, so re-enabling starts from nothing. */
    public static void clear() {
        SKINS.clear();
    }
}
