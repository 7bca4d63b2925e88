// Stand-in for Minecraft's Holder: a reference to a registry value.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Holder<T> {
    T value();

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        protected Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(Registry<T> registry, T value) { return new Reference<>(registry, value); }

        @Override
        public T value() { return value; }

        // the key is looked up lazily, since values are usually registered after construction
        public ResourceKey<T> key() {
            ResourceLocation id = registry.getKey(value);
            // An unregistered value gives null here, and unwrapKey then gives an empty Optional.
            // Minecraft's key() throws on an unbound reference.
            return id == null ? null : ResourceKey.create(registry.key(), id);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key()); }
    }
}
