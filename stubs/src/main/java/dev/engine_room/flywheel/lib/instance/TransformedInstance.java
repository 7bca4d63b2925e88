// Stand-in for Flywheel's TransformedInstance: an instance placed by a pose matrix.
package dev.engine_room.flywheel.lib.instance;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.transform.Transform;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

public class TransformedInstance extends ColoredLitOverlayInstance implements Transform<TransformedInstance> {
    public final Matrix4f pose = new Matrix4f();

    public TransformedInstance(InstanceType<? extends TransformedInstance> type, InstanceHandle handle) {
        super(type, handle);
    }

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance setZeroTransform() {
        pose.zero();
        return this;
    }

    public TransformedInstance setTransform(Matrix4fc pose) {
        this.pose.set(pose);
        return this;
    }

    public TransformedInstance setTransform(PoseStack.Pose pose) {
        return setTransform(pose.pose());
    }

    @Override
    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    @Override
    public TransformedInstance rotate(Quaternionfc quaternion) {
        pose.rotate(quaternion);
        return this;
    }

    @Override
    public TransformedInstance scale(float x, float y, float z) {
        pose.scale(x, y, z);
        return this;
    }

    @Override
    public TransformedInstance color(int red, int green, int blue, int alpha) {
        super.color(red, green, blue, alpha);
        return this;
    }

    @Override
    public TransformedInstance light(int packedLight) {
        super.light(packedLight);
        return this;
    }
}
