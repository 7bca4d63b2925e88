// Stand-in for Sable's BoundingBox3d: a box (the class the particle query accepts).
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) implements BoundingBox3dc {
}
