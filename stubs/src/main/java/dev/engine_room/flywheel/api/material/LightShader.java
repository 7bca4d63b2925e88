// Stand-in for Flywheel's LightShader: a material's light shader.
package dev.engine_room.flywheel.api.material;

public interface LightShader {
}
