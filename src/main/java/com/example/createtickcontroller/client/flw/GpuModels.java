/*
 * Bakes a partial model into a Flywheel model once per render style and returns the cached result
 * on each call. The five getters differ only in which cache they read: three fixed cutout or solid
 * render types, translucent, and an additive material pair. Visuals call a getter while creating
 * instances and give the returned model to an instancer, so repeated calls for one partial reuse
 * one baked model until the renderer reloads.
 */
package com.example.createtickcontroller.client.flw;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.material.Materials;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.model.ModelUtil;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import net.minecraft.client.renderer.RenderType;

/**
 * Cached Flywheel models of partial models, one cache per render type, each
 * kept alive through {@link FlwMeshKeepAlive}.
 */
public final class GpuModels {
    /**
     * Additive blending with no backface culling and no mipmapping. The shaded and unshaded
     * variants are built from the solid block materials.
     */
    private static final Material ADDITIVE_SHADED = SimpleMaterial.builderOf(Materials.SOLID_BLOCK)
        .transparency(Transparency.ADDITIVE)
        .backfaceCulling(false)
        .mipmap(false)
        .build();
    /**
     * Same settings as the shaded additive material, built on the unshaded solid block base.
     */
    private static final Material ADDITIVE_UNSHADED = SimpleMaterial.builderOf(Materials.SOLID_UNSHADED_BLOCK)
        .transparency(Transparency.ADDITIVE)
        .backfaceCulling(false)
        .mipmap(false)
        .build();

    /**
     * One cache per render type, so the same partial yields a separate model for each getter. Each
     * cache is rebuilt on renderer reload.
     */
    private static final RendererReloadCache<PartialModel, Model> SOLID = forType(RenderType.solid());
    /**
     * cutout and cutoutMipped differ only in the render type handed to ModelUtil.getMaterial,
     * which picks the material from that type and each quad's shaded and ao flags.
     */
    private static final RendererReloadCache<PartialModel, Model> CUTOUT = forType(RenderType.cutout());
    private static final RendererReloadCache<PartialModel, Model> CUTOUT_MIPPED = forType(RenderType.cutoutMipped());
    private static final RendererReloadCache<PartialModel, Model> TRANSLUCENT = forType(RenderType.translucent());
    // Shaded quads get the shaded additive material, the rest the unshaded one.
    private static final RendererReloadCache<PartialModel, Model> ADDITIVE =
        new RendererReloadCache<>(partial -> new BakedModelBuilder(partial.get())
        .materialFunc((renderType, shaded, ao) -> shaded ? ADDITIVE_SHADED : ADDITIVE_UNSHADED)
        .build());

    /**
     * Only static getters are offered, so the class is never instantiated.
     */
    private GpuModels() {
    }

    private static RendererReloadCache<PartialModel, Model> forType(RenderType type) {
        // The material comes from the fixed type, not from the render type the quad carries.
        return new RendererReloadCache<>(partial -> new BakedModelBuilder(partial.get())
        .materialFunc((renderType, shaded, ao) -> ModelUtil.getMaterial(type, shaded, ao))
        .build());
    }

    /**
     * Every getter hands the cached model through FlwMeshKeepAlive.retain before returning it.
     */
    public static Model solid(PartialModel partial) {
        // The cache bakes a partial on its first request and returns the stored model afterwards.
        return FlwMeshKeepAlive.retain(SOLID.get(partial));
    }

    public static Model cutout(PartialModel partial) {
        return FlwMeshKeepAlive.retain(CUTOUT.get(partial));
    }

    public static Model cutoutMipped(PartialModel partial) {
        return FlwMeshKeepAlive.retain(CUTOUT_MIPPED.get(partial));
    }

    public static Model translucent(PartialModel partial) {
        return FlwMeshKeepAlive.retain(TRANSLUCENT.get(partial));
    }

    /**
     * Unlike the other getters, this model ignores the render type and ambient occlusion and
     * chooses only between the two additive materials.
     */
    public static Model additive(PartialModel partial) {
        return FlwMeshKeepAlive.retain(ADDITIVE.get(partial));
    }
}
