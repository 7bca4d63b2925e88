// Stand-in for Minecraft's ModelManager: the baked model registry.
package net.minecraft.client.resources.model;

import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    public boolean requiresRender(BlockState oldState, BlockState newState) {
        // Any two different states count here. Minecraft can return false for different states
        // that share one model group.
        return oldState != newState;
    }
}
