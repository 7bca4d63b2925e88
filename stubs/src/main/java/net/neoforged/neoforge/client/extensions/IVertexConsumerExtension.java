// Stand-in for NeoForge's IVertexConsumerExtension: NeoForge's extra VertexConsumer methods (looked up reflectively here).
package net.neoforged.neoforge.client.extensions;

import java.nio.ByteBuffer;
import org.joml.Matrix3f;
import org.joml.Vector3f;

public interface IVertexConsumerExtension {
    /**
     * Does nothing here, unlike NeoForge's default.
     */
    default void applyBakedLighting(int packedLight, ByteBuffer data) {}

    default void applyBakedNormals(Vector3f generated, ByteBuffer data, Matrix3f normalTransform) {}
}
