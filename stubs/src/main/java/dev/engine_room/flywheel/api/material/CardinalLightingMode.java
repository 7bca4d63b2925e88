// Stand-in for Flywheel's CardinalLightingMode: a material's directional shading.
package dev.engine_room.flywheel.api.material;

public enum CardinalLightingMode {
    OFF
}
