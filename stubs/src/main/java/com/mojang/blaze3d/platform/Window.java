// Stand-in for Minecraft's Window: the game window.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Never set here, so sizes stay 0; Minecraft updates them on resize.
     */
    private int width;
    private int height;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale = 1;
    private int refreshRate = 60;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public int getRefreshRate() {
        return refreshRate;
    }
}
