// Stand-in for Minecraft's ReceivingLevelScreen: the level loading screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen(Component title) {
        super(title);
    }
}
