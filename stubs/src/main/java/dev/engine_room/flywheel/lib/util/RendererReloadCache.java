// Stand-in for Flywheel's RendererReloadCache: a cache emptied on renderer reload.
package dev.engine_room.flywheel.lib.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class RendererReloadCache<T, U> {
    private final Function<T, U> factory;
    private final Map<T, U> map = new ConcurrentHashMap<>();

    public RendererReloadCache(Function<T, U> factory) {
        this.factory = factory;
    }

    public U get(T key) {
        return map.computeIfAbsent(key, factory);
    }

    public void clear() {
        // Nothing here calls clear on a renderer reload. Flywheel's clears its caches by itself.
        map.clear();
    }
}
