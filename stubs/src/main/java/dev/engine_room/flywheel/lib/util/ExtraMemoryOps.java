// Stand-in for Flywheel's ExtraMemoryOps: writes packed values to native memory.
package dev.engine_room.flywheel.lib.util;

import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryUtil;

public final class ExtraMemoryOps {
    // Two shorts: the low half of the int first.
    public static void put2x16(long ptr, int value) {
        MemoryUtil.memPutShort(ptr, (short) value);
        MemoryUtil.memPutShort(ptr + 2, (short) (value >>> 16));
    }

    // Column-major, 64 bytes.
    public static void putMatrix4f(long ptr, Matrix4fc matrix) {
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                MemoryUtil.memPutFloat(ptr + 16L * c + 4L * r, matrix.get(c, r));
            }
        }
    }
}
