// Stand-in for Minecraft's GuiGraphics: the GUI draw helper.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    /**
     * Empty here, whereas Minecraft's flush draws the buffered GUI geometry.
     */
    public void flush() {
    }
}
