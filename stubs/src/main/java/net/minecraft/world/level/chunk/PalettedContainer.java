// Stand-in for Minecraft's PalettedContainer: a section's packed block-state storage.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Object[] values = new Object[4096];
    private final T fill;

    public PalettedContainer(T fill) { this.fill = fill; }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        // Index is y*256 + z*16 + x, as in Minecraft (x=1, y=2, z=3 gives 561); null cells read as
        // fill.
        Object v = values[y << 8 | z << 4 | x];
        return v == null ? fill : (T) v;
    }

    public void set(int x, int y, int z, T v) { values[y << 8 | z << 4 | x] = v; }

    @Override
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) {
        if (test.test(fill)) return true;
        for (Object v : values) if (v != null && test.test((T) v)) return true;
        return false;
    }
}
