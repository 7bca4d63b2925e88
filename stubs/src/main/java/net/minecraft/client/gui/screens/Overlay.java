// Stand-in for Minecraft's Overlay: a loading overlay.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
