// Stand-in for NeoForge's IBakedModelExtension: NeoForge's extra BakedModel methods (quads with model data and render type).
package net.neoforged.neoforge.client.extensions;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface IBakedModelExtension {
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
        return ((BakedModel) this).getQuads(state, side, rand);
    }
}
