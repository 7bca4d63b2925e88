// Stand-in for Registrate's RegistryEntry: a registered object, read with get().
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

/**
 * Holds the object directly; Registrate resolves it from the registry.
 */
public class RegistryEntry<R, T extends R> implements Supplier<T> {
    private final T value;

    public RegistryEntry(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
