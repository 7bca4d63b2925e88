// Stand-in for Minecraft's DeltaTracker: the frame partial-tick source.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
