// Stand-in for Minecraft's Tag: an NBT value.
package net.minecraft.nbt;

public interface Tag {
    byte getId();

    Tag copy();

    default String getAsString() { return toString(); }
}
