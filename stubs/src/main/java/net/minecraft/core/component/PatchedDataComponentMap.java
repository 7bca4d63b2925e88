// Stand-in for Minecraft's PatchedDataComponentMap: an item stack's components: a prototype map plus a patch.
package net.minecraft.core.component;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private Reference2ObjectMap<DataComponentType<?>, Optional<?>> patch = new Reference2ObjectArrayMap<>();
    private boolean copyOnWrite;

    public PatchedDataComponentMap(DataComponentMap prototype) { this.prototype = prototype; }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> o = patch.get(type);
        return o != null ? (T) o.orElse(null) : prototype.get(type);
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) get((DataComponentType<? extends T>) type);
        ensureMapOwnership();
        if (value != null && value.equals(prototype.get(type))) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        ensureMapOwnership();
        if (prototype.get(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    private void ensureMapOwnership() {
        if (copyOnWrite) {
            patch = new Reference2ObjectArrayMap<>(patch);
            copyOnWrite = false;
        }
    }

    public boolean isPatchEmpty() { return patch.isEmpty(); }

    public PatchedDataComponentMap copy() {
        PatchedDataComponentMap c = new PatchedDataComponentMap(prototype);
        c.patch = patch;
        c.copyOnWrite = true;
        copyOnWrite = true;
        return c;
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new HashSet<>(prototype.keySet());
        patch.forEach((k, v) -> {
            if (v.isPresent()) keys.add(k);
            else keys.remove(k);
        });
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PatchedDataComponentMap m && prototype.equals(m.prototype) && patch.equals(m.patch);
    }

    @Override
    public int hashCode() { return prototype.hashCode() + patch.hashCode() * 31; }
}
