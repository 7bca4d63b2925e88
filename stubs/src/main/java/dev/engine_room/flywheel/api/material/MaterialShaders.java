// Stand-in for Flywheel's MaterialShaders: a material's vertex and fragment shaders.
package dev.engine_room.flywheel.api.material;

public interface MaterialShaders {
}
