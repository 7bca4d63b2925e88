// Stand-in for Minecraft's WorldVersion: the game version record.
package net.minecraft;

public interface WorldVersion {
    WorldVersion CURRENT = () -> "1.21.1";

    String getName();

    default String getId() { return getName(); }
}
