// Stand-in for Catnip's AnimationTickHolder: the client's animation tick counter.
package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

public class AnimationTickHolder {
    private static int ticks;
    private static float partialTicks;

    public static void tick() {
        ticks++;
    }

    public static void setPartialTicks(float pt) {
        partialTicks = pt;
    }

    public static int getTicks() {
        return ticks;
    }

    /**
     * The level argument is ignored in this stub, unlike Catnip, which can return a different
     * count depending on the level.
     */
    public static int getTicks(LevelAccessor level) {
        return ticks;
    }

    public static float getRenderTime() {
        return ticks + partialTicks;
    }

    public static float getRenderTime(LevelAccessor level) {
        return getRenderTime();
    }
}
