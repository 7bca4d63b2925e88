// Stand-in for Create's SimpleRegistry: a registry of per-block behaviours (movement behaviours here).
package com.simibubi.create.api.registry;

public interface SimpleRegistry<K, V> {
    void register(K object, V value);

    V get(K object);
}
