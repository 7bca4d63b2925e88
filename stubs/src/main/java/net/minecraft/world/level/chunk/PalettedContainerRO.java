// Stand-in for Minecraft's PalettedContainerRO: read-only view of a paletted container.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    boolean maybeHas(Predicate<T> test);
}
