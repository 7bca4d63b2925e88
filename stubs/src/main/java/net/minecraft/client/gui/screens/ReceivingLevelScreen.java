// Stand-in for Minecraft's ReceivingLevelScreen: the level loading screen.
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen extends Screen {
}
