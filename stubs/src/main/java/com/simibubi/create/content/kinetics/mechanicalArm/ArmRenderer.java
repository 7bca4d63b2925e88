// Stand-in for Create's ArmRenderer: the arm joint transforms the mod reuses (rotations only here).
package com.simibubi.create.content.kinetics.mechanicalArm;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;

public class ArmRenderer {
    public static void transformBase(PoseTransformStack msr, float angle) {
        msr.rotateYDegrees(angle);
    }

    public static void transformLowerArm(PoseTransformStack msr, float angle) {
        msr.rotateXDegrees(angle);
    }

    public static void transformUpperArm(PoseTransformStack msr, float angle) {
        msr.rotateXDegrees(angle);
    }

    public static void transformHead(PoseTransformStack msr, float angle) {
        msr.rotateXDegrees(angle);
    }
}
