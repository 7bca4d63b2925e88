// Stand-in for Flywheel's ShadersModHelper: tells whether a shader pack is on.
package dev.engine_room.flywheel.lib.util;

public final class ShadersModHelper {
    /**
     * Always false here. Flywheel's asks the shaders mod.
     */
    public static boolean isShaderPackInUse() {
        return false;
    }
}
