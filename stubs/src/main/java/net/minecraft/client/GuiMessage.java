// Stand-in for Minecraft's GuiMessage: a chat message and its wrapped lines.
package net.minecraft.client;

public class GuiMessage {
    public static class Line {
    }
}
