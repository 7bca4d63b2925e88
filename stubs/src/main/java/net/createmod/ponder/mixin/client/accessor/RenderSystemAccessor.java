// Stand-in for Ponder's RenderSystemAccessor: its accessor for the shader light directions.
package net.createmod.ponder.mixin.client.accessor;

import org.joml.Vector3f;

public interface RenderSystemAccessor {
    /**
     * Empty here, whereas the real accessor gives RenderSystem's shader light directions.
     */
    static Vector3f[] catnip$getShaderLightDirections() {
        return new Vector3f[0];
    }
}
