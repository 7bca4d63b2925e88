// Stand-in for Flywheel's MeshPool: the pool that packs meshes into one vertex buffer.
package dev.engine_room.flywheel.backend.engine;

public class MeshPool {
    public class PooledMesh {
        /**
         * Always zero here, unlike Flywheel's pooled mesh sizes.
         */
        public int vertexCount() {
            return 0;
        }

        public int byteSize() {
            return 0;
        }
    }
}
