// Stand-in for Lightworks's MountFrame: the pose steps of a light mount.
package com.goldskinmc.lightworks.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.Direction;

public final class MountFrame {
    public static void enter(PoseStack ps, Direction facing) {
    }

    public static void yaw(PoseStack ps, float yaw) {
    }

    public static void tilt(PoseStack ps, float tilt) {
    }

    public static void toCorner(PoseStack ps) {
    }
}
