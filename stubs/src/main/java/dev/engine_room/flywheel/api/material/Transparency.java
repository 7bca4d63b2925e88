// Stand-in for Flywheel's Transparency: a material's blending.
package dev.engine_room.flywheel.api.material;

public enum Transparency {
    OPAQUE, ADDITIVE, ORDER_INDEPENDENT
}
