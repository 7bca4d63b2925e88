// Stand-in for Flywheel's Transform: chainable translate, rotate and scale.
package dev.engine_room.flywheel.lib.transform;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

public interface Transform<Self extends Transform<Self>> {
    Self translate(float x, float y, float z);

    Self rotate(Quaternionfc quaternion);

    Self scale(float x, float y, float z);

    default Self translate(double x, double y, double z) {
        return translate((float) x, (float) y, (float) z);
    }

    default Self translate(Vec3i vec) {
        return translate(vec.getX(), vec.getY(), vec.getZ());
    }

    default Self translate(Vec3 vec) {
        return translate(vec.x, vec.y, vec.z);
    }

    default Self center() {
        return translate(0.5f, 0.5f, 0.5f);
    }

    default Self uncenter() {
        return translate(-0.5f, -0.5f, -0.5f);
    }

    // The small per-id jitter is left out.
    default Self nudge(int id) {
        return translate(0f, 0f, 0f);
    }

    default Self rotate(float radians, Direction axis) {
        return rotate(new Quaternionf().rotateAxis(radians, axis.getStepX(), axis.getStepY(), axis.getStepZ()));
    }

    default Self rotateCentered(float radians, Direction axis) {
        center();
        rotate(radians, axis);
        return uncenter();
    }

    default Self rotateXDegrees(float degrees) {
        return rotate(new Quaternionf().rotateX((float) Math.toRadians(degrees)));
    }

    default Self rotateYDegrees(float degrees) {
        return rotate(new Quaternionf().rotateY((float) Math.toRadians(degrees)));
    }

    default Self rotateZDegrees(float degrees) {
        return rotate(new Quaternionf().rotateZ((float) Math.toRadians(degrees)));
    }

    default Self scale(float factor) {
        return scale(factor, factor, factor);
    }
}
