/*
 * Caches the flags from the wrapped call per player UUID for 50 milliseconds, so repeated lookups
 * within that window skip the call.
 */
package com.example.createtickcontroller.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Short-lived client-side cache of per-player voice flags. */
public final class PlayerLayerVoiceFlagsCache {
	private static final long TTL_NANOS = 50_000_000L;
	/**
	 * When a new player arrives at 512 entries, the whole map is cleared rather than evicting one.
	 */
	private static final int MAX_ENTRIES = 512;
	private static final Map<UUID, long[]> CACHE = new HashMap<>();

	public static int flags(UUID playerUuid,
							Operation<Integer> original) {
		// A null UUID is never cached and always reaches the wrapped call.
		if (playerUuid == null) {
			return original.call(playerUuid);
		}
		long now = System.nanoTime();
		long[] entry = CACHE.get(playerUuid);
		if (entry != null && now - entry[0] < TTL_NANOS) {
			return (int) entry[1];
		}
		int flags = original.call(playerUuid);
		if (entry == null) {
			if (CACHE.size() >= MAX_ENTRIES) {
				CACHE.clear();
			}
			// Each entry holds fill time and flags, and is refreshed in place once expired.
			CACHE.put(playerUuid, entry = new long[2]);
		}
		entry[0] = now;
		entry[1] = flags;
		return flags;
	}

	private PlayerLayerVoiceFlagsCache() {
	}
}
