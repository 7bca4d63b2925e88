// Stand-in for Flywheel's BakedModelBuilder: turns a baked model into a Flywheel model.
package dev.engine_room.flywheel.lib.model.baked;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import java.util.List;
import net.minecraft.client.resources.model.BakedModel;

public class BakedModelBuilder {
    private final BakedModel bakedModel;
    private BlockMaterialFunction materialFunc;

    public BakedModelBuilder(BakedModel bakedModel) {
        this.bakedModel = bakedModel;
    }

    public BakedModelBuilder materialFunc(BlockMaterialFunction materialFunc) {
        this.materialFunc = materialFunc;
        return this;
    }

    // No quads can be read here: the model has no meshes.
    public Model build() {
        return new SimpleModel(List.of());
    }
}
