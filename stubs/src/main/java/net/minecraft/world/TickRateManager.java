// Stand-in for Minecraft's TickRateManager: a level's tick rate and freeze state.
package net.minecraft.world;

public class TickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    public boolean runsNormally() { return !frozen; }

    public void setFrozen(boolean v) { frozen = v; }
}
