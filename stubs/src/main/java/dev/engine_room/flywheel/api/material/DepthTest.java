// Stand-in for Flywheel's DepthTest: a material's depth test.
package dev.engine_room.flywheel.api.material;

public enum DepthTest {
    LEQUAL
}
