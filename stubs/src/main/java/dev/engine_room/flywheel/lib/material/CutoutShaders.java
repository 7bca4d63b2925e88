// Stand-in for Flywheel's CutoutShaders: the stock cutout shaders.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CutoutShader;

public final class CutoutShaders {
    public static final CutoutShader HALF = new CutoutShader() {
    };
    public static final CutoutShader ONE_TENTH = new CutoutShader() {
    };
}
