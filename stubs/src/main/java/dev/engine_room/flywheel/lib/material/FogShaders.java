// Stand-in for Flywheel's FogShaders: the stock fog shaders.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.FogShader;

public final class FogShaders {
    public static final FogShader LINEAR = new FogShader() {
    };
    public static final FogShader LINEAR_FADE = new FogShader() {
    };
}
