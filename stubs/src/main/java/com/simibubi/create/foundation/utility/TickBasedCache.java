// Stand-in for Create's TickBasedCache: a Guava cache that times out after a number of ticks.
package com.simibubi.create.foundation.utility;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.ForwardingCache;

public class TickBasedCache<K, V> extends ForwardingCache<K, V> {
    private final Cache<K, V> cache = CacheBuilder.newBuilder().build();
    private int ticksUntilTimeout;

    /**
     * Entries never expire in this stub, and refreshOnAccess is ignored, unlike Create's.
     */
    public TickBasedCache(int ticksUntilTimeout, boolean refreshOnAccess) {
        this.ticksUntilTimeout = ticksUntilTimeout;
    }

    @Override
    protected Cache<K, V> delegate() {
        return cache;
    }
}
