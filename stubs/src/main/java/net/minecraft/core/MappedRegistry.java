// Stand-in for Minecraft's MappedRegistry: the map-backed Registry behind BuiltInRegistries here.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public synchronized void register(ResourceLocation id, T value) {
        // A duplicate id or value silently overwrites here, and a replaced value keeps its old
        // reverse entry. Minecraft's registry throws on either duplicate.
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized ResourceLocation getKey(T value) { return byValue.get(value); }

    @Override
    public synchronized T get(ResourceLocation id) { return byId.get(id); }

    @Override
    public synchronized Set<ResourceLocation> keySet() { return Set.copyOf(byId.keySet()); }

    @Override
    public synchronized Iterator<T> iterator() { return java.util.List.copyOf(byId.values()).iterator(); }
}
