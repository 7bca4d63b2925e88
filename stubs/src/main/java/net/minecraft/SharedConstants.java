// Stand-in for Minecraft's SharedConstants: the game version constants.
package net.minecraft;

public class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;

    public static WorldVersion getCurrentVersion() { return WorldVersion.CURRENT; }
}
