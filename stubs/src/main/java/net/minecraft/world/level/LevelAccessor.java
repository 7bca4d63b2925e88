// Stand-in for Minecraft's LevelAccessor: common level access.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
}
