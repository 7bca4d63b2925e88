// Stand-in for Flywheel's LightShaders: the stock light shaders.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.LightShader;

public final class LightShaders {
    public static final LightShader FLAT = new LightShader() {
    };
}
