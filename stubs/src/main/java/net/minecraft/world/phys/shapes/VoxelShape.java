// Stand-in for Minecraft's VoxelShape: a block's collision or outline shape.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB bounds;

    public VoxelShape(AABB bounds) { this.bounds = bounds; }

    public boolean isEmpty() { return bounds == null; }

    /**
     * Ignores a and b and gives the whole box's max; Minecraft measures only the shape's column at
     * those coordinates.
     */
    public double max(Direction.Axis axis, double a, double b) {
        return bounds == null ? Double.NEGATIVE_INFINITY : axis.choose(bounds.maxX, bounds.maxY, bounds.maxZ);
    }

    public double max(Direction.Axis axis) { return max(axis, 0, 0); }

    public double min(Direction.Axis axis) { return bounds == null ? Double.POSITIVE_INFINITY : axis.choose(bounds.minX, bounds.minY, bounds.minZ); }
}
