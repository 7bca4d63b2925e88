// Stand-in for Flywheel's FogShader: a material's fog shader.
package dev.engine_room.flywheel.api.material;

public interface FogShader {
}
