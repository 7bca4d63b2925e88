// Stand-in for Minecraft's DataComponentMap: a read-only map of item data components.
package net.minecraft.core.component;

import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = new DataComponentMap() {
        @Override
        public <T> T get(DataComponentType<? extends T> type) { return null; }

        @Override
        public Set<DataComponentType<?>> keySet() { return Set.of(); }
    };

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    default int size() { return keySet().size(); }

    default boolean isEmpty() { return size() == 0; }
}
