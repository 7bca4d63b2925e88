// Stand-in for Flywheel's PartialModel: a named extra block model.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public class PartialModel {
    private final ResourceLocation modelLocation;
    BakedModel bakedModel;

    PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    /**
     * Makes a new object per call; Flywheel shares one per location.
     */
    public static PartialModel of(ResourceLocation modelLocation) {
        return new PartialModel(modelLocation);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }

    // No model is baked here.
    public BakedModel get() {
        return bakedModel;
    }
}
