// Stand-in for Minecraft's Gui: the in-game HUD.
package net.minecraft.client.gui;

public class Gui {
    private int tickCount;

    /**
     * Always 0 here, whereas Minecraft's HUD counts it up each tick.
     */
    public int getGuiTicks() {
        return tickCount;
    }
}
