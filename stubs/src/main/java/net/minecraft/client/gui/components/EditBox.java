// Stand-in for Minecraft's EditBox: a text input field.
package net.minecraft.client.gui.components;

public class EditBox {
}
