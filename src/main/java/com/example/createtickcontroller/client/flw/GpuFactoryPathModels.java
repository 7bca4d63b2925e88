/*
 * Builds the Flywheel models for factory gauge path segments in two forms: the partial as
 * GpuModels provides it, and a copy whose every quad is moved onto the connection sprite shift's
 * target. The shifted form wraps the partial's baked model in ShiftedModel, whose two getQuads
 * overloads both pass the original quads through shiftAll and shiftQuad. BakedModelBuilder turns
 * that wrapper into one Model per partial, held in a reload cache. Nothing else keeps state.
 */
package com.example.createtickcontroller.client.flw;

import com.simibubi.create.AllSpriteShifts;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.ModelUtil;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Models for the factory gauge paths:
 * <ul>
 * <li>{@link #plain}: the partial model as-is, cutout-mipped.
 * <li>{@link #shifted}: the partial model with every quad moved onto the
 * factory panel connection sprite shift target, cutout-mipped.
 * </ul>
 */
public final class GpuFactoryPathModels {
    /**
     * One shifted model per partial, cached until the renderer reloads. Every quad gets the
     * cutout-mipped material, whatever render type the quad came with.
     */
    private static final RendererReloadCache<PartialModel, Model> SHIFTED =
        new RendererReloadCache<>(partial -> new BakedModelBuilder(new ShiftedModel(partial.get(),
            AllSpriteShifts.FACTORY_PANEL_CONNECTIONS))
        .materialFunc((renderType, shaded, ao) -> ModelUtil.getMaterial(RenderType.cutoutMipped(), shaded, ao))
        .build());

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private GpuFactoryPathModels() {
    }

    public static Model plain(PartialModel partial) {
        return GpuModels.cutoutMipped(partial);
    }

    /**
     * Looks the partial up in SHIFTED, which builds its model on first use, and hands the result
     * through FlwMeshKeepAlive.retain before returning it.
     */
    public static Model shifted(PartialModel partial) {
        // Passes through FlwMeshKeepAlive.retain like the models in GpuModels.
        return FlwMeshKeepAlive.retain(SHIFTED.get(partial));
    }

    /**
     * Baked-model wrapper that retargets every quad's UVs and sprite to the
     * target of the given sprite shift.
     */
    private static final class ShiftedModel extends BakedModelWrapper<BakedModel> {
        /**
         * Supplies both the target sprite and the per-coordinate mapping used in shiftQuad.
         */
        private final SpriteShiftEntry shift;

        ShiftedModel(BakedModel original, SpriteShiftEntry shift) {
            super(original);
            this.shift = shift;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            // Nothing is cached at this level. Each call shifts the wrapped model's current quads
            // into new list and quad objects.
            return shiftAll(originalModel.getQuads(state, side, rand));
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData extraData, @Nullable RenderType renderType) {
            // The render-type-aware overload gets the same treatment, so the quads come back
            // shifted whichever overload a caller uses.
            return shiftAll(originalModel.getQuads(state, side, rand, extraData, renderType));
        }

        /**
         * An empty list is returned unchanged. Otherwise the result is a new list with the same
         * order and size.
         */
        private List<BakedQuad> shiftAll(List<BakedQuad> quads) {
            if (quads.isEmpty()) {
                // The caller gets the wrapped model's own empty list back, not a new one.
                return quads;
            }
            // Sized to the input, so the list never grows while it is filled.
            List<BakedQuad> out = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) {
                out.add(shiftQuad(quad));
            }
            return out;
        }

        private BakedQuad shiftQuad(BakedQuad quad) {
            // Works on a copy so the wrapped model's own quads keep their original UVs for other
            // users.
            int[] vertices = quad.getVertices().clone();
            // Each vertex takes STRIDE ints, and UV0 is the offset of its first texture coordinate
            // inside a vertex. A four-vertex quad is visited at base 0, STRIDE, 2 * STRIDE and 3 *
            // STRIDE.
            int stride = IQuadTransformer.STRIDE;
            int uv = IQuadTransformer.UV0;
            // Stops at whole vertices only, so any trailing ints short of a full stride are copied
            // untouched.
            for (int base = 0; base + stride <= vertices.length; base += stride) {
                // UVs are floats stored as raw int bits in the vertex array and are written back
                // the same way.
                float u = Float.intBitsToFloat(vertices[base + uv]);
                float v = Float.intBitsToFloat(vertices[base + uv + 1]);
                // The original u and v are handed to the shift, and its answers overwrite them in
                // the copied array.
                vertices[base + uv] = Float.floatToRawIntBits(shift.getTargetU(u));
                vertices[base + uv + 1] = Float.floatToRawIntBits(shift.getTargetV(v));
            }
            // The sprite is switched to the shift target so it matches the remapped UVs. Tint,
            // face, shading and ambient occlusion are carried over unchanged.
            return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), shift.getTarget(),
                quad.isShade(), quad.hasAmbientOcclusion());
        }
    }
}
