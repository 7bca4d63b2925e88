// Stand-in for Flywheel's CutoutShader: a material's cutout shader.
package dev.engine_room.flywheel.api.material;

public interface CutoutShader {
}
