// Stand-in for Flywheel's WriteMask: what a material writes.
package dev.engine_room.flywheel.api.material;

public enum WriteMask {
    COLOR, COLOR_DEPTH
}
