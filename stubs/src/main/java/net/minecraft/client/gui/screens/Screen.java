// Stand-in for Minecraft's Screen: a GUI screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public void tick() {
    }

    public void removed() {
    }

    /**
     * Empty here, whereas Minecraft clears the widgets and runs init again.
     */
    protected void rebuildWidgets() {
    }
}
