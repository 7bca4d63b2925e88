// Stand-in for Minecraft's BlockStateProperties: the shared block state properties the code reads.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    /**
     * Allows all six directions here, unlike Minecraft's horizontal-only property.
     */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing");

    private BlockStateProperties() {}
}
