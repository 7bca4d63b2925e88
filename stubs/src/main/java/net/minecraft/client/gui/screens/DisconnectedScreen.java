// Stand-in for Minecraft's DisconnectedScreen: the screen shown after a disconnect.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen extends Screen {
}
