// Stand-in for Minecraft's SignText: the text on one side of a sign.
package net.minecraft.world.level.block.entity;

public class SignText {
    private boolean hasGlowingText;

    /**
     * Always false here.
     */
    public boolean hasGlowingText() { return hasGlowingText; }
}
