// Stand-in for Minecraft's ComponentContents: the own text of a component (plain or translated).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The visible text of these contents alone. */
    String resolve();
}
