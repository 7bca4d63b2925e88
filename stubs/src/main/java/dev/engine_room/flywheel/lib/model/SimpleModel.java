// Stand-in for Flywheel's SimpleModel: a model over a given mesh list.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import java.util.List;

public class SimpleModel implements Model {
    private final List<ConfiguredMesh> meshes;

    public SimpleModel(List<ConfiguredMesh> meshes) {
        this.meshes = meshes;
    }

    @Override
    public List<ConfiguredMesh> meshes() {
        return meshes;
    }
}
