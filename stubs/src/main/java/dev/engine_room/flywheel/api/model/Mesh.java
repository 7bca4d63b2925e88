// Stand-in for Flywheel's Mesh: vertex data of a model.
package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.lib.vertex.VertexView;

public interface Mesh {
    void write(VertexView vertexList);
}
