// Stand-in for Flywheel's DynamicVisual: a visual updated every frame.
package dev.engine_room.flywheel.api.visual;

import net.minecraft.client.Camera;
import org.joml.FrustumIntersection;

public interface DynamicVisual extends Visual {
    interface Context {
        Camera camera();

        FrustumIntersection frustum();

        float partialTick();
    }
}
