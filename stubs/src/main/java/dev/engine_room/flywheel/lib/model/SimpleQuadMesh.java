// Stand-in for Flywheel's SimpleQuadMesh: a quad mesh over a vertex view.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.lib.vertex.VertexView;

public class SimpleQuadMesh implements Mesh {
    private final VertexView vertices;
    private final String descriptor;

    public SimpleQuadMesh(VertexView vertices, String descriptor) {
        this.vertices = vertices;
        this.descriptor = descriptor;
    }

    // The vertices are not copied here.
    @Override
    public void write(VertexView vertexList) {
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
