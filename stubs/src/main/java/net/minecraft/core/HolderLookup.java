// Stand-in for Minecraft's HolderLookup: registry access passed through save/load calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {}
}
