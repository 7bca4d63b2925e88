// Stand-in for Minecraft's BakedModel: a baked model.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

// Bodies are defaults here so wrappers need not spell them all out.
public interface BakedModel extends net.neoforged.neoforge.client.extensions.IBakedModelExtension {
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        return List.of();
    }

    default boolean isGui3d() {
        return false;
    }

    default boolean isCustomRenderer() {
        return false;
    }

    default ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }
}
