// Stand-in for Minecraft's DisconnectedScreen: the screen shown after a disconnect.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    public DisconnectedScreen(Component title) {
        super(title);
    }
}
