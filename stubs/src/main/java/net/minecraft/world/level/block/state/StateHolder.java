// Stand-in for Minecraft's StateHolder: an owner (block) with property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p.getName() + " as it does not exist in " + owner);
        return (T) v;
    }

    /**
     * Makes a new state each call and accepts any property; Minecraft returns its shared state and
     * throws for a property the block lacks.
     */
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V v) {
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(p, v);
        return withValues(copy);
    }

    protected Map<Property<?>, Comparable<?>> values() { return values; }

    protected abstract S withValues(Map<Property<?>, Comparable<?>> values);
}
