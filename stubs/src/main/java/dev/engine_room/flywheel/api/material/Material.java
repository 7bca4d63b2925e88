// Stand-in for Flywheel's Material: how a mesh is drawn.
package dev.engine_room.flywheel.api.material;

public interface Material {
    Transparency transparency();
}
